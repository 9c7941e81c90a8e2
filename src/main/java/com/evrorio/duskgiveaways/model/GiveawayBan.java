/*
 * Records a player's giveaway ban and who issued it; a null expiry makes the ban permanent.
 */
package com.evrorio.duskgiveaways.model;

import java.time.Instant;
import java.util.UUID;

public record GiveawayBan(UUID playerId, String playerName, UUID bannedById, String bannedByName,
                          String reason, Instant createdAt, Instant expiresAt) {
    public boolean permanent() { return expiresAt == null; }
}
