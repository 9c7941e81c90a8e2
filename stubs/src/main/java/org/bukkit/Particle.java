// Stand-in for the Paper API: the particle the plug-in names.
package org.bukkit;

public enum Particle { VILLAGER_HAPPY }
