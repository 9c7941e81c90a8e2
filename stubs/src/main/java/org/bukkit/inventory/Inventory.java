// Stand-in for the Paper API: slots of item stacks; getItem hands out the live stack, as Paper's mirror does.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder; this.title = title; this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /**
     * Stacks onto similar stacks up to their max stack size, then fills empty slots in order.
     * Returns what did not fit, by the index of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index].clone();
            for (int slot = 0; slot < items.length && stack.getAmount() > 0; slot++) {
                ItemStack present = items[slot];
                if (present == null || !present.isSimilar(stack)) continue;
                int moved = Math.min(stack.getAmount(), present.getMaxStackSize() - present.getAmount());
                if (moved <= 0) continue;
                present.setAmount(present.getAmount() + moved);
                stack.setAmount(stack.getAmount() - moved);
            }
            for (int slot = 0; slot < items.length && stack.getAmount() > 0; slot++) {
                if (items[slot] != null) continue;
                ItemStack placed = stack.clone();
                placed.setAmount(Math.min(stack.getAmount(), stack.getMaxStackSize()));
                items[slot] = placed;
                stack.setAmount(stack.getAmount() - placed.getAmount());
            }
            if (stack.getAmount() > 0) left.put(index, stack);
        }
        return left;
    }
}
