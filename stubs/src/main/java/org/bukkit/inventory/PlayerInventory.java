// Stand-in for the Paper API: a player's 36 storage slots (0-8 the hotbar) and the held slot.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(Player player) { super(player, 36, null); }

    public ItemStack[] getStorageContents() { return items.clone(); }

    public void setStorageContents(ItemStack[] contents) {
        for (int slot = 0; slot < items.length; slot++) setItem(slot, slot < contents.length ? contents[slot] : null);
    }

    /** An AIR stack when the held slot is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = items[heldItemSlot];
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }
}
