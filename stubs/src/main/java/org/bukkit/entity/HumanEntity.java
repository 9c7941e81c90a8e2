// Stand-in for the Paper API: a player as the one who clicks and closes inventories.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends InventoryHolder {}
