// Stand-in for the Paper server: loads one plug-in and plays the server and its players from typed
// lines, printing what each line produced. Tests drive it in-process through line(...).
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandIn {
    private static final String USAGE = "usage: join <player> [op] | quit <player> | level <player> <n> | perm <player> <permission> true|false"
            + " | give <player> <MATERIAL> [amount] [name] | hold <player> <0-8> | inv <player> | cmd <player|console> <command>"
            + " | tab <player|console> <command> | click <player> <raw slot> [left|right|shift|middle] | close <player>"
            + " | chat <player> <text> | menu <player> | wait <seconds> | stop";
    private final List<String> output = new ArrayList<>();
    private final Server server;
    private boolean stopped;

    public StandIn(File plugin, File folder) throws Exception {
        server = new Server(output::add);
        Bukkit.setServer(server);
        server.getPluginManager().load(plugin, folder);
        server.clock().runUntilIdle();
    }

    public boolean stopped() { return stopped; }

    /**
     * Runs one line until the server is idle and returns what it printed, a line each. Trailing
     * spaces are kept, so "tab Steve giveaway " completes an empty word.
     */
    public String line(String line) {
        try { run(line.stripLeading()); }
        catch (IndexOutOfBoundsException | NumberFormatException unreadable) { server.print("server", USAGE); }
        catch (IllegalArgumentException error) { server.print("server", error.getMessage() == null ? USAGE : error.getMessage()); }
        server.clock().runUntilIdle();
        return drain();
    }

    /** What the server printed since the last call. */
    public String drain() {
        synchronized (output) {
            String text = String.join("\n", output);
            output.clear();
            return text;
        }
    }

    private void run(String line) {
        String[] word = line.trim().split(" +");
        switch (word[0]) {
            case "join" -> { server.join(word[1], word.length > 2 && word[2].equals("op")); server.print("server", word[1] + " joined"); }
            case "quit" -> { player(word[1]).disconnect(); server.print("server", word[1] + " left"); }
            case "level" -> player(word[1]).setLevel(Integer.parseInt(word[2]));
            case "perm" -> player(word[1]).setPermission(word[2], Boolean.parseBoolean(word[3]));
            case "give" -> give(line.split(" +", 5));
            case "hold" -> player(word[1]).getInventory().setHeldItemSlot(Integer.parseInt(word[2]));
            case "inv" -> inventory(player(word[1]));
            case "cmd" -> server.getPluginManager().dispatch(sender(word[1]), line.split(" +", 3)[2]);
            case "tab" -> server.print(word[1], "tab: " + String.join(", ", server.getPluginManager().tabComplete(sender(word[1]), line.split(" +", 3)[2])));
            case "click" -> click(player(word[1]), Integer.parseInt(word[2]), word.length > 3 ? word[3] : "left");
            case "close" -> player(word[1]).closeInventory();
            case "chat" -> chat(player(word[1]), line.split(" +", 3)[2]);
            case "menu" -> player(word[1]).printMenu();
            // Seconds become ticks at 20 a second, so "wait 1.5" gives 30 ticks, but they run at
            // once without real time passing, unlike Paper, which runs 20 ticks per real second.
            case "wait" -> server.clock().advance(Math.round(Double.parseDouble(word[1]) * 20));
            case "stop" -> stop();
            default -> throw new IllegalArgumentException();
        }
    }

    public void stop() {
        if (stopped) return;
        server.clock().runUntilIdle();
        server.getPluginManager().disableAll();
        server.clock().shutdown();
        stopped = true;
        server.print("server", "stopped");
    }

    private Player player(String name) {
        Player player = server.player(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) { return name.equalsIgnoreCase("console") ? server.console() : player(name); }

    private void give(String[] word) {
        Material material = Material.matchMaterial(word[2]);
        if (material == null || material.isAir()) throw new IllegalArgumentException("no material " + word[2]);
        ItemStack item = new ItemStack(material, word.length > 3 ? Integer.parseInt(word[3]) : 1);
        if (word.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(MiniMessage.miniMessage().deserialize(word[4]));
            item.setItemMeta(meta);
        }
        Player player = player(word[1]);
        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private void inventory(Player player) {
        server.print(player.getName(), "inventory (held slot " + player.getInventory().getHeldItemSlot() + ")");
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) server.print(player.getName(), "  " + slot + ": " + Server.describe(item));
        }
    }

    private void click(Player player, int rawSlot, String how) {
        if (!player.hasMenuOpen()) throw new IllegalArgumentException(player.getName() + " has no menu open");
        if (rawSlot < 0 || rawSlot >= player.getOpenInventory().getTopInventory().getSize() + 36) throw new IllegalArgumentException("no slot " + rawSlot);
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            default -> throw new IllegalArgumentException();
        };
        server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, type));
    }

    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        server.getPluginManager().callEvent(event);
        // The typed text is printed rather than event.message(), so a listener's change to the
        // message does not show, unlike Paper, which renders the event's message.
        if (!event.isCancelled()) server.print("chat", "<" + player.getName() + "> " + text);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar paper-stand-in.jar <plug-in jar or classes folder> [server folder]");
            System.exit(2);
        }
        StandIn server = new StandIn(new File(args[0]), new File(args.length > 1 ? args[1] : "server"));
        print(server.drain());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped() && (line = in.readLine()) != null) if (!line.isBlank()) print(server.line(line));
        server.stop();
        print(server.drain());
        System.exit(0);
    }

    private static void print(String text) { if (!text.isEmpty()) System.out.println(text); }
}
