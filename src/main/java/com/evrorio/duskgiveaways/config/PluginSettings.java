/*
 * Builds an immutable settings record from the plugin config, using a default for each missing
 * key, and parses short duration strings such as "10m".
 */
package com.evrorio.duskgiveaways.config;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginSettings(boolean playerGiveawaysEnabled, int maxActive, Duration creationCooldown,
                             int minWinners, int maxWinners, int minimumParticipants, boolean allowLeave,
                             int minimumLevel, boolean allowCreatorToWin, List<Duration> durations) {

    public static PluginSettings load(FileConfiguration config) {
        // Entries that fail to parse come back as zero and are dropped; if none remain, a single
        // ten-minute choice is used.
        List<Duration> durations = config.getStringList("player-giveaways.durations").stream()
                .map(PluginSettings::duration).filter(duration -> !duration.isZero()).toList();
        if (durations.isEmpty()) durations = List.of(Duration.ofMinutes(10));
        // An unparseable cooldown string becomes a zero cooldown.
        return new PluginSettings(
                config.getBoolean("player-giveaways.enabled", true),
                config.getInt("player-giveaways.limits.max-active", 1),
                duration(config.getString("player-giveaways.limits.cooldown", "1h")),
                config.getInt("player-giveaways.winners.min", 1),
                config.getInt("player-giveaways.winners.max", 3),
                config.getInt("player-giveaways.minimum-participants", 2),
                config.getBoolean("player-giveaways.allow-leave", true),
                config.getInt("anti-abuse.min-level", 0),
                config.getBoolean("anti-abuse.allow-creator-to-win", true),
                durations);
    }

    /**
     * The last character is the unit (s, m, h or d) and the rest is a whole number, so "90s" is 90
     * seconds and "2H" is two hours.
     */
    public static Duration duration(String raw) {
        if (raw == null || raw.isBlank()) return Duration.ZERO;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        try {
            // A bare number fails: for "10", "1" is parsed and '0' matches no unit, giving zero.
            long n = Long.parseLong(s.substring(0, s.length() - 1));
            return switch (s.charAt(s.length() - 1)) {
                case 's' -> Duration.ofSeconds(n);
                case 'm' -> Duration.ofMinutes(n);
                case 'h' -> Duration.ofHours(n);
                case 'd' -> Duration.ofDays(n);
                default -> Duration.ZERO;
            };
        } catch (RuntimeException ignored) {
            // Catches a non-numeric prefix, a one-character string such as "m", and overflow from
            // a huge day count, all returned as zero.
            return Duration.ZERO;
        }
    }
}
