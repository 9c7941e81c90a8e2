// Stand-in for the Paper API: an online player, played by the stand-in server from typed lines;
// what reaches the player is printed, marked with the player's name.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    /**
     * Only the 36 storage slots exist here, while Paper's player inventory also holds armor and
     * off-hand slots, 41 in all.
     */
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, null);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final EntityScheduler scheduler;
    private InventoryView open;
    private boolean online, op;
    private int level;

    public Player(Server server, String name, UUID id) {
        this.server = server; this.name = name; this.id = id;
        this.scheduler = new EntityScheduler(server.clock(), this);
    }

    public void connect(boolean op) { this.online = true; this.op = op; }

    /** Closes the open menu first, as a player who leaves does. */
    public void disconnect() { closeInventory(); online = false; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public EntityScheduler getScheduler() { return scheduler; }
    public World getWorld() { return server.world(); }
    /**
     * Always a new location at 0, 64, 0 here, whereas Paper gives the player's actual position.
     */
    public Location getLocation() { return new Location(0, 64, 0); }
    @Override public PlayerInventory getInventory() { return inventory; }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    /** A permission set on the player wins, then the plug-in's default, then operators only. */
    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String fallback = server.getPluginManager().permissionDefault(permission);
        if (fallback == null) return op;
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Closes the open menu first, as Paper does, then prints the new one. */
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        open = new InventoryView(this, menu);
        printMenu();
        return open;
    }

    public void closeInventory() {
        if (open == null) return;
        InventoryView closing = open;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (open == closing) open = null;
    }

    /** The open menu, or the player's own crafting grid over their inventory. */
    public InventoryView getOpenInventory() { return open == null ? new InventoryView(this, crafting) : open; }

    public boolean hasMenuOpen() { return open != null; }

    public void printMenu() {
        if (open == null) { server.print(name, "no menu open"); return; }
        Inventory menu = open.getTopInventory();
        server.print(name, "menu \"" + Server.plain(menu.title()) + "\" (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item != null) server.print(name, "  " + slot + ": " + Server.describe(item));
        }
    }

    public void playSound(Location location, String sound, float volume, float pitch) { server.print(name, "sound " + sound); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { playSound(location, sound.key(), volume, pitch); }
    @Override public void sendMessage(Component message) { server.print(name, Server.plain(message)); }
    @Override public void sendActionBar(Component message) { server.print(name, "actionbar: " + Server.plain(message)); }

    @Override public void showTitle(Title title) {
        server.print(name, "title: " + Server.plain(title.title()));
        server.print(name, "subtitle: " + Server.plain(title.subtitle()));
    }
}
