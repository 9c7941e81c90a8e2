// Stand-in for the Paper API: static access to the running stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static void setServer(Server running) { server = running; }

    /**
     * Any size is accepted here, unlike Paper, which throws IllegalArgumentException unless the
     * size is a multiple of 9 from 9 to 54.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    public static Player getPlayer(UUID id) { return server.online(id); }

    /** @deprecated as in Paper: names are not unique over time. */
    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) { return server.offline(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.online(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.getPluginManager().dispatch(sender, commandLine);
    }

    public static CommandSender getConsoleSender() { return server.console(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.globalScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.asyncScheduler(); }
}
