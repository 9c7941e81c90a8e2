/*
 * Runs the giveaway lifecycle: a player hands over items that go into escrow, others join or
 * leave, a scheduled task ends each giveaway and draws the winner, and admins ban players or
 * cancel giveaways with a refund. Database work runs inside scheduler.async, while inventory
 * changes and player effects go back through scheduler.player or scheduler.global. Creation keeps
 * a fixed order: the row is stored as ESCROW_PENDING, the items are taken, the escrow is marked
 * removed, then it is committed and activated, and only then is the end task scheduled. The
 * creator lock set, the end-task map, the entry-count cache and the two-second active-list cache
 * are shared by all callers, and outcomes are reported through Result with short reason keys.
 */
package com.evrorio.duskgiveaways.service;

import com.evrorio.duskgiveaways.config.CustomizationSettings;
import com.evrorio.duskgiveaways.config.Messages;
import com.evrorio.duskgiveaways.config.PluginSettings;
import com.evrorio.duskgiveaways.model.Giveaway;
import com.evrorio.duskgiveaways.model.GiveawayBan;
import com.evrorio.duskgiveaways.model.GiveawayStatus;
import com.evrorio.duskgiveaways.model.Payout;
import com.evrorio.duskgiveaways.model.PayoutStatus;
import com.evrorio.duskgiveaways.model.RewardType;
import com.evrorio.duskgiveaways.reward.ItemCodec;
import com.evrorio.duskgiveaways.scheduler.SchedulerService;
import com.evrorio.duskgiveaways.scheduler.TaskHandle;
import com.evrorio.duskgiveaways.storage.Database;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class GiveawayService {
    private final Database database; private final SchedulerService scheduler; private final ItemCodec codec; private final PluginSettings settings; private final Messages messages; private final CustomizationSettings customization;
    /**
     * endTasks holds the one pending end task per giveaway so that rescheduling can cancel the old
     * task; creatorLocks holds creators with a creation in flight, and every exit from create
     * after the lock is taken must remove the creator again.
     */
    private final Map<UUID, TaskHandle> endTasks = new ConcurrentHashMap<>(); private final Set<UUID> creatorLocks = ConcurrentHashMap.newKeySet();
    /**
     * Counts are adjusted locally on join and leave, filled from the database on a miss, and
     * dropped when a giveaway ends or is cancelled.
     */
    private final Map<UUID, Integer> entryCountCache = new ConcurrentHashMap<>();
    /**
     * Snapshot of active giveaways, paired with the millisecond time it was loaded; a load time of
     * zero forces the next active() call to reload.
     */
    private volatile List<Giveaway> activeCache = List.of();
    private volatile long activeCacheAt;
    private final SecureRandom random = new SecureRandom();
    public GiveawayService(Database database, SchedulerService scheduler, ItemCodec codec, PluginSettings settings, Messages messages, CustomizationSettings customization) { this.database = database; this.scheduler = scheduler; this.codec = codec; this.settings = settings; this.messages = messages; this.customization = customization; }
    /**
     * Startup recovery only audits unfinished escrows and leaves them as they are; payouts caught
     * in EXECUTING are marked ambiguous because it is unknown whether they ran; stored deadlines
     * are rescheduled, and any that already passed fire at once.
     */
    public void recover() { scheduler.async(() -> { for (UUID escrow : database.unfinishedEscrows()) database.audit("RECOVERY_ESCROW_PENDING", null, null, escrow.toString()); for (Payout p : database.pendingPayouts()) if (p.status() == PayoutStatus.EXECUTING) database.markPayoutAmbiguous(p.id()); for (Giveaway g : database.deadlinesAfterRestart()) scheduleEnd(g); }); }
    public void createFromHand(Player player, ItemStack item, Duration duration, int winners, Result result) { createFromItems(player, List.of(item), duration, winners, result); }
    public void createFromItems(Player player, List<ItemStack> items, Duration duration, int winners, Result result) {
        create(player, items, duration, result, false);
    }
    /**
     * Menu escrow skips the inventory step and runs only the two database escrow steps.
     */
    public void createFromMenuEscrow(Player player, List<ItemStack> items, Duration duration, Result result) {
        create(player, items, duration, result, true);
    }

    /**
     * The ban lookup runs async; the denial or the menu opening then runs on the player's thread.
     */
    public void openMenuIfAllowed(Player player, Runnable openMenu) {
        scheduler.async(() -> database.activeBan(player.getUniqueId(), Instant.now()).ifPresentOrElse(
                ban -> scheduler.player(player, () -> denyBanned(player, ban)),
                () -> scheduler.player(player, openMenu)));
    }

    /**
     * A null duration gives a null expiry, which denyBanned shows as permanent. Any storage
     * RuntimeException becomes "storage-error", and both callbacks run on the async thread.
     */
    public void ban(UUID playerId, String playerName, UUID adminId, String adminName, String reason,
                    Duration duration, Consumer<GiveawayBan> success, Consumer<String> failure) {
        scheduler.async(() -> {
            try {
                Instant now = Instant.now();
                GiveawayBan ban = new GiveawayBan(playerId, playerName, adminId, adminName, reason, now,
                        duration == null ? null : now.plus(duration));
                database.ban(ban);
                database.audit("GIVEAWAY_BANNED", null, adminId, "player=" + playerId + ", reason=" + reason);
                success.accept(ban);
            } catch (RuntimeException error) {
                failure.accept("storage-error");
            }
        });
    }

    public void unban(UUID playerId, UUID adminId, Consumer<Boolean> success, Consumer<String> failure) {
        scheduler.async(() -> {
            try {
                boolean removed = database.unban(playerId);
                // The unban is audited only when a ban row was actually removed.
                if (removed) database.audit("GIVEAWAY_UNBANNED", null, adminId, "player=" + playerId);
                success.accept(removed);
            } catch (RuntimeException error) {
                failure.accept("storage-error");
            }
        });
    }

    private void create(Player player, List<ItemStack> items, Duration duration, Result result,
                        boolean menuEscrow) {
        // Permission, item and lock checks run on the calling thread before any storage work.
        if (!settings.playerGiveawaysEnabled() || !player.hasPermission("duskgiveaways.create")) { result.fail("no-permission"); return; }
        // Nulls, air and empty stacks are dropped, and the rest are cloned so later changes to the
        // inventory cannot alter what gets encoded.
        List<ItemStack> snapshots = items.stream().filter(Objects::nonNull).filter(item -> !item.getType().isAir() && item.getAmount()>0).map(ItemStack::clone).toList();
        if (snapshots.isEmpty()) { result.fail("invalid-item"); return; }
        if (!creatorLocks.add(player.getUniqueId())) { result.fail("busy"); return; }
        // Id, name and bypass permission are read here because the player object is not queried
        // again inside the async task.
        UUID creatorId=player.getUniqueId(); String creatorName=player.getName(); boolean bypassCooldown=player.hasPermission("duskgiveaways.create.bypass-cooldown");
        scheduler.async(() -> { try {
            if (database.activeCountByCreator(creatorId) >= settings.maxActive()) { result.fail("active-limit"); creatorLocks.remove(creatorId); return; }
            // Example: with a 10-minute cooldown and a last creation at 12:00, a try at 12:05 sees
            // 12:10 after now and fails with "cooldown".
            Optional<Instant> last = database.latestCreateAt(creatorId); if (!bypassCooldown && last.isPresent() && last.get().plus(settings.creationCooldown()).isAfter(Instant.now())) { result.fail("cooldown"); creatorLocks.remove(creatorId); return; }
            // One item gives ITEM, encoded alone, with its translation key as label; several give
            // BUNDLE, encoded as a list and labelled like "3 items". The fingerprint is the first
            // item's fingerprint plus ":" and the count.
            UUID id=UUID.randomUUID();UUID escrow=UUID.randomUUID();Instant now=Instant.now(); RewardType type = snapshots.size()==1 ? RewardType.ITEM : RewardType.BUNDLE; String payload = type==RewardType.ITEM ? codec.encode(snapshots.get(0)) : codec.encodeList(snapshots); String fp=codec.fingerprint(snapshots.get(0))+":"+snapshots.size(); String label = type==RewardType.ITEM ? snapshots.get(0).getType().translationKey() : snapshots.size()+" items";
            // The row and its escrow id are stored before any item leaves the player, so an
            // interruption after this point leaves a pending escrow for recovery to find.
            Giveaway g=new Giveaway(id,creatorId,creatorName,now,now,now.plus(duration),GiveawayStatus.ESCROW_PENDING,1,type,payload,label,0); database.createGiveaway(g,escrow,fp);
            // The inventory path moves to the player's thread because the inventory must be
            // changed there; the menu path stays on this async thread.
            if (menuEscrow) commitMenuEscrow(id,escrow,creatorId,result); else scheduler.player(player,()->removeForEscrow(player,snapshots,id,escrow,result));
        } catch (RuntimeException e) { result.fail("storage-error"); creatorLocks.remove(creatorId); }});
    }

    private void commitMenuEscrow(UUID giveaway, UUID escrow, UUID creatorId, Result result) {
        // A false result from either step is audited as ambiguous and reported as
        // "recovery-pending" rather than rolled back. Exceptions here reach create's catch and
        // become "storage-error".
        if (!database.markEscrowRemoved(escrow)) {
            database.audit("ESCROW_AMBIGUOUS", giveaway, creatorId, "menu escrow could not be marked removed");
            result.fail("recovery-pending");
            creatorLocks.remove(creatorId);
            return;
        }
        if (!database.commitEscrowAndActivate(escrow, giveaway)) {
            database.audit("ESCROW_AMBIGUOUS", giveaway, creatorId, "menu escrow could not be committed");
            result.fail("recovery-pending");
            creatorLocks.remove(creatorId);
            return;
        }
        database.audit("ESCROW_COMMITTED", giveaway, creatorId, escrow.toString());
        // Cache invalidation, end scheduling and success happen only after the giveaway has been
        // activated; orElseThrow needs the row to still exist.
        invalidateActiveCache();
        scheduleEnd(database.giveaway(giveaway).orElseThrow());
        result.success(giveaway);
        creatorLocks.remove(creatorId);
    }

    private void removeForEscrow(Player player, List<ItemStack> expected, UUID giveaway, UUID escrow, Result result) {
        // Removal works on cloned stacks, so if any item is missing, the real inventory is left
        // untouched.
        ItemStack[] storage = Arrays.stream(player.getInventory().getStorageContents()).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        // The first expected item that cannot be fully consumed aborts with "item-changed"; the
        // partly changed copy is then discarded.
        for (ItemStack wanted : expected) if (!consume(storage, wanted)) { scheduler.async(() -> database.audit("ESCROW_ABORTED", giveaway, player.getUniqueId(), "inventory changed")); result.fail("item-changed"); creatorLocks.remove(player.getUniqueId()); return; }
        // From here the items are gone from the inventory. If the escrow row cannot then be marked
        // or committed, or storage fails, the giveaway is left for recovery as "recovery-pending"
        // and the items are not returned.
        player.getInventory().setStorageContents(storage);
        // Same two steps as commitMenuEscrow, but an exception here is reported as
        // "recovery-pending" because the items have already left the inventory.
        scheduler.async(() -> { try { if (!database.markEscrowRemoved(escrow)) { database.audit("ESCROW_AMBIGUOUS", giveaway, player.getUniqueId(), "could not mark removed"); result.fail("recovery-pending"); creatorLocks.remove(player.getUniqueId()); return; } if (!database.commitEscrowAndActivate(escrow, giveaway)) { database.audit("ESCROW_AMBIGUOUS", giveaway, player.getUniqueId(), "could not commit"); result.fail("recovery-pending"); creatorLocks.remove(player.getUniqueId()); return; } database.audit("ESCROW_COMMITTED", giveaway, player.getUniqueId(), escrow.toString()); invalidateActiveCache(); scheduleEnd(database.giveaway(giveaway).orElseThrow()); result.success(giveaway); creatorLocks.remove(player.getUniqueId()); } catch (RuntimeException e) { result.fail("recovery-pending"); creatorLocks.remove(player.getUniqueId()); } });
    }

    /**
     * Slots are scanned in order, taking from each similar stack until the wanted amount is met,
     * and emptied slots become null. Example: wanting 40 with stacks of 32 and 16 empties the
     * first slot, leaves 8 in the second and returns true.
     */
    private boolean consume(ItemStack[] storage, ItemStack wanted) { int remaining=wanted.getAmount(); for(int i=0;i<storage.length&&remaining>0;i++){ ItemStack found=storage[i]; if(found!=null&&found.isSimilar(wanted)){int take=Math.min(remaining,found.getAmount());found.setAmount(found.getAmount()-take);if(found.getAmount()==0)storage[i]=null;remaining-=take;}} return remaining==0; }

    /**
     * Name and level are read on the calling thread. The ban is checked first, and the level only
     * after the lookup, so a missing giveaway reports "not-found". The read revision is passed to
     * database.join, and the cached count rises only on a successful join.
     */
    public void join(Player player, UUID id, Result result) { UUID playerId=player.getUniqueId(); String name=player.getName(); int level=player.getLevel(); scheduler.async(() -> { Optional<GiveawayBan> ban = database.activeBan(playerId, Instant.now()); if (ban.isPresent()) { scheduler.player(player, () -> denyBanned(player, ban.get())); return; } Optional<Giveaway> g=database.giveaway(id); if(g.isEmpty()){result.fail("not-found");return;} if(level<settings.minimumLevel()){result.fail("requirements");return;} boolean joined=database.join(id,playerId,name,g.get().revision()); if (joined) entryCountCache.merge(id, 1, Integer::sum); result.join(joined);}); }
    /**
     * compute leaves an uncached count absent so the next participantCounts call loads it, and it
     * keeps a cached count from going below zero.
     */
    public void leave(Player player, UUID id, Result result) { if(!settings.allowLeave()){result.fail("leave-disabled");return;} scheduler.async(()->{boolean left=database.leave(id,player.getUniqueId()); if (left) entryCountCache.compute(id, (key, count) -> count == null ? null : Math.max(0, count - 1)); result.leave(left);}); }
    /**
     * Statuses that no longer accept entries are ignored. Any older task is cancelled so only one
     * end task runs per giveaway, and a deadline already past gives zero delay, for example 30
     * seconds ago becomes Duration.ZERO.
     */
    public void scheduleEnd(Giveaway giveaway) { if (!giveaway.status().acceptsEntries()) return; TaskHandle old=endTasks.remove(giveaway.id()); if(old!=null)old.cancel(); endTasks.put(giveaway.id(), scheduler.laterGlobal(Duration.between(Instant.now(), giveaway.endsAt()).isNegative()?Duration.ZERO:Duration.between(Instant.now(), giveaway.endsAt()), () -> end(giveaway.id()))); }
    /**
     * transitionToEnding returns empty when the giveaway cannot move to ending, which makes
     * repeated end calls do nothing. The pool is shuffled with SecureRandom and count is min(1,
     * pool size), so at most one winner is drawn; an empty pool still ends with zero winners.
     * Notification follows only a successful createPayoutsAndEnd.
     */
    public void end(UUID id) { scheduler.async(() -> { Optional<Giveaway> maybe=database.transitionToEnding(id); if(maybe.isEmpty())return; Giveaway g=maybe.get(); List<UUID> pool=database.eligibleParticipants(id,g.creatorId(),settings.allowCreatorToWin()); Collections.shuffle(pool,random); int count=Math.min(1,pool.size()); List<UUID> winners=new ArrayList<>(pool.subList(0,count)); if(database.createPayoutsAndEnd(id,winners,Instant.now())){invalidateActiveCache();entryCountCache.remove(id);database.audit("GIVEAWAY_ENDED",id,null,"winners="+count);winners.forEach(winner -> scheduler.global(() -> notifyWinner(winner,g)));}}); }

    private void notifyWinner(UUID winnerId, Giveaway giveaway) {
        Player winner = Bukkit.getPlayer(winnerId);
        // An offline winner gets no effects here; the payout row was already written by end.
        if (winner == null || !winner.isOnline()) return;
        scheduler.player(winner, () -> {
            // The title uses customizable timings, with defaults of 500 ms fade-in, 4000 ms stay
            // and 1000 ms fade-out.
            winner.showTitle(Title.title(MiniMessage.miniMessage().deserialize(customization.text("winner.title", "<green><bold>YOU WON</bold>")), rewardSummary(giveaway), Title.Times.times(Duration.ofMillis(customization.integer("winner.title-timings.fade-in-ms", 500)), Duration.ofMillis(customization.integer("winner.title-timings.stay-ms", 4000)), Duration.ofMillis(customization.integer("winner.title-timings.fade-out-ms", 1000)))));
            winner.playSound(winner.getLocation(), customization.text("winner.sound.key", "minecraft:ui.toast.challenge_complete"), customization.number("winner.sound.volume", 1.0f), customization.number("winner.sound.pitch", 1.0f));
            // Particles appear one block above the winner's feet, with a count, offsets and extra
            // taken from customization.
            winner.getWorld().spawnParticle(customization.particle("winner.particles.type", Particle.VILLAGER_HAPPY), winner.getLocation().add(0, 1, 0), customization.integer("winner.particles.count", 30), customization.number("winner.particles.offset-x", 0.6f), customization.number("winner.particles.offset-y", 0.7f), customization.number("winner.particles.offset-z", 0.6f), customization.number("winner.particles.extra", 0.08f));
            messages.send(winner, "winner-claim");
        });
    }

    /**
     * A bundle gets a fixed subtitle. A single item shows its display name with italics turned
     * off, or else its material name in title case, so DIAMOND_SWORD becomes "Diamond Sword". A
     * decode failure falls back to generic text.
     */
    private Component rewardSummary(Giveaway giveaway) {
        if (giveaway.rewardType() == RewardType.BUNDLE) return MiniMessage.miniMessage().deserialize(customization.text("winner.inventory-subtitle", "<green>An inventory giveaway"));
        try {
            ItemStack item = codec.decode(giveaway.rewardPayload());
            if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) return item.getItemMeta().displayName().decoration(TextDecoration.ITALIC, false);
            String[] words = item.getType().name().toLowerCase(Locale.ROOT).split("_");
            return Component.text(Arrays.stream(words).map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(Collectors.joining(" ")));
        } catch (RuntimeException exception) { return Component.text("A single item giveaway"); }
    }

    /**
     * Results are reused for 2000 ms: loaded at 10,000, a call at 11,500 returns the cache and one
     * at 12,000 reloads. A reload queries the database on the calling thread.
     */
    public List<Giveaway> active() { long now = System.currentTimeMillis(); if (now - activeCacheAt < 2_000) return activeCache; activeCache = List.copyOf(database.activeGiveaways()); activeCacheAt = now; return activeCache; }

    /**
     * Cache hits are used directly, and all misses are loaded in one database call; ids absent
     * from the loaded map count as 0.
     */
    public Map<UUID, Integer> participantCounts(Collection<UUID> giveawayIds) {
        Map<UUID, Integer> result = new HashMap<>();
        List<UUID> missing = new ArrayList<>();
        for (UUID id : giveawayIds) {
            Integer count = entryCountCache.get(id);
            if (count == null) {
                missing.add(id);
            } else {
                result.put(id, count);
            }
        }
        if (!missing.isEmpty()) {
            Map<UUID, Integer> loaded = database.participantCounts(missing);
            for (UUID id : missing) {
                int count = loaded.getOrDefault(id, 0);
                // putIfAbsent keeps a count that a concurrent join or leave wrote meanwhile, and
                // the returned value is read back from the cache.
                entryCountCache.putIfAbsent(id, count);
                result.put(id, entryCountCache.getOrDefault(id, count));
            }
        }
        return result;
    }

    /**
     * No database access here; an uncached id reports 0.
     */
    public Map<UUID, Integer> cachedParticipantCounts(Collection<UUID> giveawayIds) {
        Map<UUID, Integer> result = new HashMap<>();
        for (UUID id : giveawayIds) result.put(id, entryCountCache.getOrDefault(id, 0));
        return result;
    }
    /**
     * An empty result from cancelAndCreateRefund means nothing was cancelled, which is reported as
     * "not-active"; otherwise both caches for the giveaway are cleared.
     */
    public void deleteByAdmin(UUID giveawayId, UUID admin, Consumer<Giveaway> success, Consumer<String> failure) { scheduler.async(() -> { Optional<Giveaway> deleted=database.cancelAndCreateRefund(giveawayId,admin); if(deleted.isPresent()){invalidateActiveCache();entryCountCache.remove(giveawayId);database.audit("ADMIN_CANCELLED",giveawayId,admin,"refund payout created");success.accept(deleted.get());}else failure.accept("not-active"); }); }
    /**
     * With the load time at zero, now - 0 is at least 2000, so the next active() call reloads.
     */
    private void invalidateActiveCache() { activeCacheAt = 0; }

    /**
     * A temporary ban shows the time left until expiry; a permanent one shows "Permanent".
     */
    private void denyBanned(Player player, GiveawayBan ban) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, .7f, 1);
        messages.send(player, "giveaway-banned", Map.of(
                "reason", ban.reason(),
                "time", ban.permanent() ? "Permanent" : timeLeft(Duration.between(Instant.now(), ban.expiresAt())),
                "staff", ban.bannedByName()));
    }

    /**
     * Example: 90061 s gives 1 day, then 3661 s gives 1 h, 61 s gives 1 m, leaving "1d 1h 1m 1s".
     * Zero units are omitted except seconds, so 3600 s gives "1h 0s".
     */
    private String timeLeft(Duration duration) {
        if (duration.isNegative() || duration.isZero()) return "0s";
        long seconds = duration.toSeconds();
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        return (days > 0 ? days + "d " : "") + (hours > 0 ? hours + "h " : "") + (minutes > 0 ? minutes + "m " : "") + seconds + "s";
    }

    /**
     * The join and leave defaults turn true into success(null) and false into "already-joined" or
     * "not-joined". Implementations are called from the async thread.
     */
    public interface Result { void success(UUID giveawayId); default void join(boolean joined){if(joined)success(null);else fail("already-joined");} default void leave(boolean left){if(left)success(null);else fail("not-joined");} void fail(String reason); }
}
