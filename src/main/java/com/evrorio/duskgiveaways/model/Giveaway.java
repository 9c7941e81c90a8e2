/*
 * Immutable giveaway whose constructor rejects fewer than one winner and an end before the start;
 * equal start and end are allowed, and a null instant throws.
 */
package com.evrorio.duskgiveaways.model;

import java.time.Instant;
import java.util.UUID;

public record Giveaway(UUID id, UUID creatorId, String creatorName, Instant createdAt, Instant startsAt,
                       Instant endsAt, GiveawayStatus status, int winnerCount,
                       RewardType rewardType, String rewardPayload, String rewardLabel, int revision) {
    public Giveaway {
        if (winnerCount < 1) throw new IllegalArgumentException("winnerCount must be positive");
        if (endsAt.isBefore(startsAt)) throw new IllegalArgumentException("end before start");
    }
}
