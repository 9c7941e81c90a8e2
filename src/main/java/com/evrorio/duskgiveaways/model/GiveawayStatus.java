/*
 * Giveaway lifecycle states; only ACTIVE accepts entries, and ENDED, CANCELLED, EXPIRED and
 * ARCHIVED count as terminal.
 */
package com.evrorio.duskgiveaways.model;

public enum GiveawayStatus { DRAFT, ESCROW_PENDING, SCHEDULED, ACTIVE, ENDING, PAYOUT_PENDING, ENDED, CANCELLED, EXPIRED, ARCHIVED;
    public boolean acceptsEntries() { return this == ACTIVE; }
    public boolean terminal() { return this == ENDED || this == CANCELLED || this == EXPIRED || this == ARCHIVED; }
}
