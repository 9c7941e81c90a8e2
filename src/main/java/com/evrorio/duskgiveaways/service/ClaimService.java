/*
 * The pending payout list is read and beginPayout called on the async scheduler, and each started
 * payout is then delivered on the player's scheduler, while every later database write goes back
 * to the async scheduler. Outcome callbacks therefore arrive on either thread: none, delivered and
 * most ambiguous results come from the async side, inventoryFull and decode failures from the
 * player's. A payout for which beginPayout returns nothing gets no callback at all.
 */
package com.evrorio.duskgiveaways.service;

import com.evrorio.duskgiveaways.model.Payout;
import com.evrorio.duskgiveaways.model.RewardType;
import com.evrorio.duskgiveaways.reward.ItemCodec;
import com.evrorio.duskgiveaways.scheduler.SchedulerService;
import com.evrorio.duskgiveaways.storage.Database;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Delivers a player's pending payouts. Each one is started in the database, delivered on the
 * player's scheduler, then completed. Any doubt marks it AMBIGUOUS, and it is never retried here;
 * a payout that finds no room goes back to PENDING for the next claim.
 */
public final class ClaimService {
    /**
     * Reports the result for each delivered payout; none fires once, only when nothing is pending.
     */
    public interface Outcome { void delivered(); void none(); void inventoryFull(); void ambiguous(); }
    private final Database database;
    private final SchedulerService scheduler;
    private final ItemCodec codec;

    public ClaimService(Database database, SchedulerService scheduler, ItemCodec codec) {
        this.database = database;
        this.scheduler = scheduler;
        this.codec = codec;
    }

    public void claimAll(Player player, Outcome outcome) {
        UUID owner = player.getUniqueId();
        scheduler.async(() -> {
            List<Payout> pending = database.pendingPayoutsFor(owner);
            if (pending.isEmpty()) { outcome.none(); return; }
            for (Payout p : pending) {
                // Each payout that was started is scheduled separately, so one claim can produce
                // several callbacks.
                database.beginPayout(p.id(), owner).ifPresent(started ->
                        scheduler.player(player, () -> deliver(player, started, outcome)));
            }
        });
    }

    private void deliver(Player player, Payout payout, Outcome outcome) {
        if (payout.type() == RewardType.ITEM || payout.type() == RewardType.BUNDLE) {
            List<ItemStack> items;
            try {
                // An ITEM payload decodes to one stack and a BUNDLE to a list; a decode failure
                // gives nothing and marks the payout AMBIGUOUS.
                items = payout.type() == RewardType.ITEM
                        ? List.of(codec.decode(payout.payload()))
                        : codec.decodeList(payout.payload());
            } catch (RuntimeException bad) {
                scheduler.async(() -> database.markPayoutAmbiguous(payout.id()));
                outcome.ambiguous();
                return;
            }
            // The whole list is checked before any item is added, so a bundle is given entirely or
            // not at all.
            if (!hasRoom(player, items)) {
                scheduler.async(() -> database.releasePayout(payout.id()));
                outcome.inventoryFull();
                return;
            }
            // Completion is recorded only after the items are added, so a failed completePayout
            // leaves items given and the payout AMBIGUOUS, never pending again.
            for (ItemStack item : items) player.getInventory().addItem(item.clone());
            scheduler.async(() -> { if (database.completePayout(payout.id())) outcome.delivered(); else { database.markPayoutAmbiguous(payout.id()); outcome.ambiguous(); } });
        } else if (payout.type() == RewardType.COMMAND) {
            // Runs as the console with both placeholders filled in; the command has already run
            // when completion is recorded.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), payout.payload()
                    .replace("%player%", player.getName())
                    .replace("%player_uuid%", player.getUniqueId().toString()));
            scheduler.async(() -> { if (database.completePayout(payout.id())) outcome.delivered(); else { database.markPayoutAmbiguous(payout.id()); outcome.ambiguous(); } });
        } else {
            scheduler.async(() -> database.markPayoutAmbiguous(payout.id()));
            outcome.ambiguous();
        }
    }

    // Simulates stacking all items into a copy of the storage contents.
    private boolean hasRoom(Player player, List<ItemStack> sought) {
        // Example: needing 100 of an item that stacks to 64, with one slot holding 50 of it, one
        // empty slot and the rest full of other items, gives 14 then 64, leaving 22, so the result
        // is false. Because the copy keeps what earlier items took, later items in the list cannot
        // reuse that space.
        ItemStack[] slots = Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
        for (ItemStack needed : sought) {
            int remaining = needed.getAmount();
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                ItemStack slot = slots[i];
                if (slot == null || slot.isSimilar(needed)) {
                    // An empty slot offers the needed item's full stack size; a similar slot that
                    // is already full offers 0 and is skipped.
                    int available = slot == null ? needed.getMaxStackSize() : slot.getMaxStackSize() - slot.getAmount();
                    int put = Math.min(available, remaining);
                    if (put == 0) continue;
                    if (slot == null) { slot = needed.clone(); slot.setAmount(put); slots[i] = slot; }
                    else slot.setAmount(slot.getAmount() + put);
                    remaining -= put;
                }
            }
            if (remaining > 0) return false;
        }
        return true;
    }
}
