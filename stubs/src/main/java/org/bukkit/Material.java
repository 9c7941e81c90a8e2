// Stand-in for the Paper API: the materials the plug-in names, plus a few to give away.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64, true), STONE(64, true), DIRT(64, true), CHEST(64, true), BARRIER(64, true),
    DIAMOND(64, false), GOLD_INGOT(64, false), EMERALD(64, false), ENDER_PEARL(16, false),
    DIAMOND_SWORD(1, false), DIAMOND_PICKAXE(1, false), CLOCK(64, false), BOOK(64, false),
    RED_DYE(64, false), LIME_DYE(64, false), NETHER_STAR(64, false), ARROW(64, false);

    private final int maxStackSize;
    private final boolean block;

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
    public String translationKey() { return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT); }

    /** Accepts "diamond", "DIAMOND" or "minecraft:diamond"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }
}
