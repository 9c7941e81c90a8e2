/*
 * Delivery states of a payout; ClaimService marks uncertain deliveries AMBIGUOUS.
 */
package com.evrorio.duskgiveaways.model;

public enum PayoutStatus { PENDING, EXECUTING, DELIVERED, AMBIGUOUS, CANCELLED }
