/*
 * Ties a Bukkit menu inventory to one menu session's state: the opener, the menu kind, draft
 * reward items, a chosen duration, an escrow flag, a page and the giveaway drawn in each slot. The
 * holder is built first and the inventory attached afterwards through inventory(Inventory);
 * getInventory throws until then.
 */
package com.evrorio.duskgiveaways.gui;

import com.evrorio.duskgiveaways.model.Giveaway;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class MenuHolder implements InventoryHolder {
    /**
     * A new random id for each holder, so two menus of the same type and owner can be told apart.
     */
    private final UUID session = UUID.randomUUID(), owner;
    private final Type type;
    /**
     * Maps a slot to the giveaway drawn there; giveawayAt returns null for a slot without one.
     */
    private final Map<Integer, Giveaway> giveaways = new HashMap<>();
    private final List<ItemStack> draft;
    private final Duration duration;
    private final boolean escrowedItems;
    private final int page;
    public enum Type { CHOICE, BROWSER, INVENTORY_EDITOR, CONFIRM, PREVIEW, DURATION, ADMIN_BROWSER, ADMIN_CONFIRM }
    private Inventory inventory;
    /**
     * The shorter constructors default to no draft, ten minutes, no escrow and page 0.
     */
    public MenuHolder(UUID owner, Type type) { this(owner, type, List.of(), Duration.ofMinutes(10), false, 0); }
    public MenuHolder(UUID owner, Type type, List<ItemStack> draft) { this(owner, type, draft, Duration.ofMinutes(10), false, 0); }
    public MenuHolder(UUID owner, Type type, List<ItemStack> draft, Duration duration) { this(owner, type, draft, duration, false, 0); }
    public MenuHolder(UUID owner, Type type, List<ItemStack> draft, Duration duration, boolean escrowedItems, int page) {
        // Draft stacks are cloned here and again in draft(), and both lists are unmodifiable, so
        // changes to returned items never reach the held copy.
        this.owner = owner; this.type = type; this.draft = draft.stream().map(ItemStack::clone).toList();
        this.duration = duration; this.escrowedItems = escrowedItems; this.page = page;
    }
    public UUID session() { return session; }
    public UUID owner() { return owner; }
    public Type type() { return type; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    public void put(int slot, Giveaway giveaway) { giveaways.put(slot, giveaway); }
    public void clearGiveaways() { giveaways.clear(); }
    public Giveaway giveawayAt(int slot) { return giveaways.get(slot); }
    public List<ItemStack> draft() { return draft.stream().map(ItemStack::clone).toList(); }
    public Duration duration() { return duration; }
    public boolean escrowedItems() { return escrowedItems; }
    public int page() { return page; }
    @Override public @NotNull Inventory getInventory() { if (inventory == null) throw new IllegalStateException("Inventory not initialized"); return inventory; }
}
