/*
 * Handles the /giveaway command and its tab completion. Player subcommands open menus or forward
 * join, leave and claim to the services, passing small callback objects that turn each outcome
 * into a message key. The admin branch checks the admin permission once, then handles menu-based
 * deletion, bans, unbans, reload and recovery counts. Direct database reads here run through
 * scheduler.async, and replies that follow them are routed back through scheduler.global or
 * scheduler.player before sending. Every path returns true, so Bukkit never prints the usage line
 * from plugin.yml.
 */
package com.evrorio.duskgiveaways.command;

import com.evrorio.duskgiveaways.config.Messages;
import com.evrorio.duskgiveaways.config.PluginSettings;
import com.evrorio.duskgiveaways.gui.MenuService;
import com.evrorio.duskgiveaways.model.Payout;
import com.evrorio.duskgiveaways.scheduler.SchedulerService;
import com.evrorio.duskgiveaways.service.ClaimService;
import com.evrorio.duskgiveaways.service.GiveawayService;
import com.evrorio.duskgiveaways.storage.Database;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class GiveawayCommand implements CommandExecutor, TabCompleter {
    /**
     * Recorded as the acting admin's id when a ban or unban comes from a non-player sender, paired
     * with the name "Console".
     */
    private static final UUID CONSOLE_ID = new UUID(0L, 0L);
    private final MenuService menus;
    private final GiveawayService giveaways;
    private final ClaimService claims;
    private final Database database;
    private final Messages messages;
    private final SchedulerService scheduler;

    public GiveawayCommand(MenuService menus, GiveawayService giveaways, ClaimService claims, Database database,
                           Messages messages, SchedulerService scheduler) {
        this.menus = menus;
        this.giveaways = giveaways;
        this.claims = claims;
        this.database = database;
        this.messages = messages;
        this.scheduler = scheduler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, players get the browse menu, still subject to openMenuIfAllowed; any
        // other sender gets the player-only message.
        if (args.length == 0) {
            if (sender instanceof Player player) giveaways.openMenuIfAllowed(player, () -> menus.openBrowse(player));
            else messages.send(sender, "player-only");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The admin branch is tested before the player check so that console can run admin
        // subcommands; non-player senders get player-only for everything else.
        if ("admin".equals(sub)) return admin(sender, args);
        if (sender instanceof Player player) {
            switch (sub) {
                case "create" -> giveaways.openMenuIfAllowed(player, () -> menus.openCreate(player));
                case "join" -> withId(args, 1, id -> giveaways.join(player, id, new Result(player)));
                case "leave" -> withId(args, 1, id -> giveaways.leave(player, id, new Result(player)));
                case "claim" -> claims.claimAll(player, new ClaimOutcome(player));
                // Unknown subcommands fall back to the browse menu instead of showing an error.
                default -> giveaways.openMenuIfAllowed(player, () -> menus.openBrowse(player));
            }
        } else messages.send(sender, "player-only");
        return true;
    }

    private boolean admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("duskgiveaways.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Subcommand matching is case-insensitive; delete opens a menu, so it needs a player even
        // though the other admin actions do not.
        if (args.length >= 2 && "delete".equalsIgnoreCase(args[1])) {
            if (sender instanceof Player player) giveaways.openMenuIfAllowed(player, () -> menus.openAdminDelete(player));
            else messages.send(sender, "player-only");
            return true;
        }
        if (args.length >= 2 && "ban".equalsIgnoreCase(args[1])) return ban(sender, args);
        if (args.length >= 2 && "unban".equalsIgnoreCase(args[1])) return unban(sender, args);
        if (args.length >= 2 && "reload".equalsIgnoreCase(args[1])) {
            // Reload goes through the menu service and replies immediately on the calling thread.
            menus.reloadConfiguration();
            sender.sendMessage(messages.component("<green>DuskGiveaways configuration reloaded."));
            return true;
        }
        if (args.length >= 2 && "recovery".equalsIgnoreCase(args[1])) {
            // The three counts are read inside scheduler.async, then the reply is posted via
            // scheduler.global so the message is not sent from the async task.
            scheduler.async(() -> {
                int escrow = database.unfinishedEscrows().size();
                int ambiguous = database.ambiguousPayouts().size();
                int pending = database.pendingPayouts().size();
                scheduler.global(() -> sender.sendMessage(messages.component(
                        "<gold>Recovery: <white>escrows=" + escrow + ", ambiguous payouts=" + ambiguous
                                + ", pending payouts=" + pending)));
            });
            return true;
        }
        // Only the number of ambiguous payouts is reported, not their details.
        if (args.length >= 2 && "payouts".equalsIgnoreCase(args[1])) {
            scheduler.async(() -> {
                List<Payout> payouts = database.ambiguousPayouts();
                scheduler.global(() -> sender.sendMessage(messages.component(
                        "<yellow>Ambiguous payouts: <white>" + payouts.size())));
            });
            return true;
        }
        // Anything unmatched, including a bare /giveaway admin, ends with this usage summary.
        sender.sendMessage(messages.component("<gray>/giveaway admin delete | ban <player> <reason> <time> | unban <player> | reload | recovery | payouts"));
        return true;
    }

    private boolean ban(CommandSender sender, String[] args) {
        // Needs admin, ban, the player, at least one reason word and a time, hence five arguments.
        if (args.length < 5) {
            sender.sendMessage(messages.component("<red>Usage: /giveaway admin ban <player> <reason> <time>"));
            return true;
        }
        // The time is always the last argument, so reasons may contain spaces: for /giveaway admin
        // ban Steve griefing spawn 7d, args is [admin, ban, Steve, griefing, spawn, 7d], the time
        // is 7d and the reason becomes "griefing spawn".
        Duration duration = banDuration(args[args.length - 1]);
        // A null duration is accepted only when the word is permanent or perm; that null is then
        // passed to the service for a ban with no end.
        if (duration == null && !isPermanent(args[args.length - 1])) {
            sender.sendMessage(messages.component("<red>Use a duration such as 10m, 1h, 7d, or permanent."));
            return true;
        }
        String targetName = args[2];
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length - 1));
        UUID adminId = sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
        String adminName = sender instanceof Player player ? player.getName() : "Console";
        // Success reports the time word as typed, or Permanent; failures arrive as a message key,
        // and both replies go through scheduler.global.
        giveaways.ban(target.getUniqueId(), target.getName() == null ? targetName : target.getName(),
                adminId, adminName, reason, duration, ban -> scheduler.global(() -> messages.send(sender, "ban-created",
                        Map.of("player", ban.playerName(), "time", ban.permanent() ? "Permanent" : args[args.length - 1]))),
                key -> scheduler.global(() -> messages.send(sender, key)));
        return true;
    }

    private boolean unban(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(messages.component("<red>Usage: /giveaway admin unban <player>"));
            return true;
        }
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        UUID adminId = sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
        String adminName = sender instanceof Player player ? player.getName() : "Console";
        // The callback's boolean says whether a ban was removed; when it is false the sender gets
        // unban-not-found and the player is not told.
        giveaways.unban(target.getUniqueId(), adminId, removed -> scheduler.global(() -> {
            String playerName = target.getName() == null ? args[2] : target.getName();
            if (!removed) {
                messages.send(sender, "unban-not-found", Map.of("player", playerName));
                return;
            }
            messages.send(sender, "unban-created", Map.of("player", playerName));
            // An online target is told which staff member lifted the ban, sent through that
            // player's scheduler context.
            Player online = Bukkit.getPlayer(target.getUniqueId());
            if (online != null) scheduler.player(online, () -> messages.send(online, "unbanned-player", Map.of("staff", adminName)));
        }), key -> scheduler.global(() -> messages.send(sender, key)));
        return true;
    }

    private boolean isPermanent(String value) {
        return value.equalsIgnoreCase("permanent") || value.equalsIgnoreCase("perm");
    }

    /**
     * Returns null both for permanent words and for zero or negative durations; the caller
     * separates the two with isPermanent, so a value that parses to zero or less is rejected
     * rather than treated as permanent.
     */
    private Duration banDuration(String value) {
        if (isPermanent(value)) return null;
        Duration duration = PluginSettings.duration(value);
        return duration.isZero() || duration.isNegative() ? null : duration;
    }

    private void withId(String[] args, int index, Consumer<UUID> action) {
        // A missing or unparsable id ends the command silently: no service call is made and no
        // message is sent.
        if (args.length <= index) return;
        try { action.accept(UUID.fromString(args[index])); } catch (IllegalArgumentException ignored) { }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions at the first two levels are not filtered by what has been typed; only player
        // names for ban and unban are matched by prefix, case-insensitively.
        if (args.length == 1) return List.of("create", "join", "leave", "claim", "admin");
        if (args.length == 2 && "admin".equalsIgnoreCase(args[0])) return List.of("delete", "ban", "unban", "reload", "recovery", "payouts");
        if (args.length == 3 && "admin".equalsIgnoreCase(args[0])
                && ("ban".equalsIgnoreCase(args[1]) || "unban".equalsIgnoreCase(args[1]))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }

    /**
     * Adapts GiveawayService callbacks to chat messages; each reply goes through scheduler.player
     * so it runs in that player's context whichever thread calls back.
     */
    private final class Result implements GiveawayService.Result {
        private final Player player;

        Result(Player player) {
            this.player = player;
        }

        @Override
        public void success(UUID id) {
            // A null id sends joined; a non-null id sends created with the id filled into the
            // message.
            scheduler.player(player, () -> messages.send(player, id == null ? "joined" : "created",
                    id == null ? Map.of() : Map.of("id", id.toString())));
        }

        @Override
        public void join(boolean joined) {
            scheduler.player(player, () -> messages.send(player, joined ? "joined" : "already-joined"));
        }

        @Override
        public void leave(boolean left) {
            scheduler.player(player, () -> messages.send(player, left ? "left" : "not-joined"));
        }

        @Override
        public void fail(String key) {
            scheduler.player(player, () -> messages.send(player, key));
        }
    }

    /**
     * Maps each claim result to one message key, again sent through scheduler.player.
     */
    private final class ClaimOutcome implements ClaimService.Outcome {
        private final Player player;

        ClaimOutcome(Player player) {
            this.player = player;
        }

        @Override
        public void delivered() {
            scheduler.player(player, () -> messages.send(player, "claim-complete"));
        }

        @Override
        public void none() {
            scheduler.player(player, () -> messages.send(player, "not-found"));
        }

        @Override
        public void inventoryFull() {
            scheduler.player(player, () -> messages.send(player, "inventory-full"));
        }

        @Override
        public void ambiguous() {
            // An ambiguous claim is reported to the player as pending recovery rather than as a
            // failure.
            scheduler.player(player, () -> messages.send(player, "recovery-pending"));
        }
    }
}
