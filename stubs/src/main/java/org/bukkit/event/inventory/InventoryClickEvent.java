// Stand-in for the Paper API: a click on a slot of an open view. A raw slot at or past the top
// inventory's size is the player's own slot (raw slot minus that size).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view; this.rawSlot = rawSlot; this.click = click;
    }

    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public int getSlot() { return inTop() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }
    public ItemStack getCurrentItem() { return clicked().getItem(getSlot()); }
    public void setCurrentItem(ItemStack item) { clicked().setItem(getSlot(), item); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private boolean inTop() { return rawSlot < view.getTopInventory().getSize(); }
    private Inventory clicked() { return inTop() ? view.getTopInventory() : view.getBottomInventory(); }
}
