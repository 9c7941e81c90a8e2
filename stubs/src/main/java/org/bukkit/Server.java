// Stand-in for the Paper server: its players, plug-ins, clock, world and output.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

import standin.Clock;
import standin.Console;

public class Server {
    private final Consumer<String> out;
    private final Clock clock = new Clock(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final World world = new World(this);
    private final CommandSender console = new Console(this);
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(clock);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(clock);

    /** Every line the server prints goes to out, from whichever thread prints it. */
    public Server(Consumer<String> out) { this.out = out; }

    public PluginManager getPluginManager() { return pluginManager; }
    public Clock clock() { return clock; }
    public World world() { return world; }
    public CommandSender console() { return console; }
    public GlobalRegionScheduler globalScheduler() { return globalScheduler; }
    public AsyncScheduler asyncScheduler() { return asyncScheduler; }

    public void print(String who, String text) {
        synchronized (out) { out.accept("[" + who + "] " + text); }
    }

    /** The player of that name who has joined at some time, online or not; null if none has. */
    public Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** A player who joins again keeps the inventory they left with. */
    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, offlineId(name)));
        player.connect(op);
        return player;
    }

    public List<Player> online() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) if (player.isOnline()) online.add(player);
        return online;
    }

    public Player online(UUID id) {
        for (Player player : online()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public OfflinePlayer offline(String name) {
        Player known = player(name);
        if (known != null) return known;
        // An unknown name always gets the offline-mode UUID here, with no lookup, whereas Paper
        // may make a blocking web request for the name's UUID.
        UUID id = offlineId(name);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
        };
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Material, amount, display name and lore, as in "DIAMOND x3 "Shiny" | line one". */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) text.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.lore() != null) for (Component line : meta.lore()) text.append(" | ").append(plain(line));
        }
        return text.toString();
    }

}
