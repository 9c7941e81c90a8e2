/*
 * Reward kinds; ClaimService delivers ITEM, BUNDLE and COMMAND and marks others AMBIGUOUS.
 */
package com.evrorio.duskgiveaways.model;

public enum RewardType { ITEM, COMMAND, MONEY, XP, BUNDLE }
