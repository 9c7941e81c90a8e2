/*
 * Declares the storage contract for giveaways: creation with an escrow id and fingerprint,
 * participant joins and leaves, player bans, ending with payout records, cancellation with a
 * refund, and an audit log. Many mutating calls return a boolean or an Optional, so callers must
 * check that result. Extending AutoCloseable lets an implementation be used in try-with-resources.
 */
package com.evrorio.duskgiveaways.storage;

import com.evrorio.duskgiveaways.model.Giveaway;
import com.evrorio.duskgiveaways.model.GiveawayBan;
import com.evrorio.duskgiveaways.model.Payout;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface Database extends AutoCloseable {
  void migrate();

  void createGiveaway(Giveaway giveaway, UUID escrowId, String fingerprint);
  Optional<Giveaway> giveaway(UUID id);
  List<Giveaway> activeGiveaways();
  List<Giveaway> deadlinesAfterRestart();
  boolean markEscrowRemoved(UUID escrowId);
  boolean commitEscrowAndActivate(UUID escrowId, UUID giveawayId);
  List<UUID> unfinishedEscrows();

  boolean join(UUID gid, UUID player, String name, int revision);
  boolean leave(UUID gid, UUID player);
  boolean isParticipating(UUID gid, UUID player);
  int participantCount(UUID gid);
  /**
   * Batch form of participantCount, returning one count per giveaway id in a single call.
   */
  Map<UUID,Integer> participantCounts(Collection<UUID> ids);

  Optional<GiveawayBan> activeBan(UUID player, Instant now);
  void ban(GiveawayBan ban);
  boolean unban(UUID player);

  Optional<Giveaway> transitionToEnding(UUID id);
  List<UUID> eligibleParticipants(UUID gid, UUID creator, boolean creatorAllowed);
  boolean createPayoutsAndEnd(UUID gid, List<UUID> winners, Instant endedAt);
  List<Payout> pendingPayoutsFor(UUID player);
  Optional<Payout> beginPayout(UUID id, UUID winner);
  boolean completePayout(UUID id);
  void markPayoutAmbiguous(UUID id);
  void releasePayout(UUID id);

  Optional<Giveaway> cancelAndCreateRefund(UUID gid, UUID admin);
  List<Payout> ambiguousPayouts();
  List<Payout> pendingPayouts();
  int activeCountByCreator(UUID creator);
  Optional<Instant> latestCreateAt(UUID creator);
  void audit(String action, UUID actor, UUID giveawayId, String message);

  /**
   * Redeclaring close without a throws clause lets callers close a Database without catching
   * Exception.
   */
  @Override void close();
}
