package com.evrorio.duskgiveaways.config;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads messages.yml from the plugin data folder. Each key holds MiniMessage text whose %name%
 * placeholders are replaced before it is parsed.
 */
public final class Messages {
    private final File file;
    private YamlConfiguration data;

    public Messages(JavaPlugin plugin) {
        file = new File(plugin.getDataFolder(), "messages.yml");
        // As with customization.yml, the bundled default is copied only when no file exists yet.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        data = YamlConfiguration.loadConfiguration(file);
    }
    public void reload() { data = YamlConfiguration.loadConfiguration(file); }
    public void send(CommandSender sender, String key) { send(sender, key, Map.of()); }
    /**
     * A key missing from the file is sent as the key itself.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = data.getString(key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) text = text.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        sender.sendMessage(component(text));
    }
    public Component component(String text) { return MiniMessage.miniMessage().deserialize(text); }
}
