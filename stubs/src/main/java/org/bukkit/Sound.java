// Stand-in for the Paper API: the sound the plug-in names.
package org.bukkit;

import java.util.Locale;

public enum Sound {
    ENTITY_VILLAGER_NO;

    /** The sound's key, as minecraft:entity.villager.no. */
    public String key() { return "minecraft:" + name().toLowerCase(Locale.ROOT).replace('_', '.'); }
}
