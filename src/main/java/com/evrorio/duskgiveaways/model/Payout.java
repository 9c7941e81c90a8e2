/*
 * One reward owed to a numbered winner of a giveaway.
 */
package com.evrorio.duskgiveaways.model;

import java.util.UUID;

public record Payout(UUID id, UUID giveawayId, UUID winnerId, int winnerNumber, RewardType type,
                     String payload, PayoutStatus status) {}
