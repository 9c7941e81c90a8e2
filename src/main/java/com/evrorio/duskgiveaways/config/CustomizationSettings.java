/*
 * Reads display settings from customization.yml in the plugin's data folder, copying the bundled
 * default there first if the file is missing. Each getter takes a path and a fallback, and returns
 * the fallback when the value is absent or cannot be used.
 */
package com.evrorio.duskgiveaways.config;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomizationSettings {
    private final File file;
    private YamlConfiguration data;

    public CustomizationSettings(JavaPlugin plugin) {
        file = new File(plugin.getDataFolder(), "customization.yml");
        if (!file.exists()) plugin.saveResource("customization.yml", false);
        data = YamlConfiguration.loadConfiguration(file);
    }
    /**
     * Rereads the same file, but does not copy the default again if the file has been deleted
     * since.
     */
    public void reload() { data = YamlConfiguration.loadConfiguration(file); }
    public String text(String path, String fallback) { return data.getString(path, fallback); }
    public List<String> lore(String path, List<String> fallback) { List<String> value = data.getStringList(path); return value.isEmpty() ? fallback : value; }
    public Material material(String path, Material fallback) { Material value = Material.matchMaterial(text(path, fallback.name())); return value == null ? fallback : value; }
    /**
     * Only 0 to 53 are accepted, so a configured 60 or -1 returns the fallback.
     */
    public int slot(String path, int fallback) { int value = data.getInt(path, fallback); return value >= 0 && value < 54 ? value : fallback; }
    public float number(String path, float fallback) { return (float) data.getDouble(path, fallback); }
    public int integer(String path, int fallback) { return data.getInt(path, fallback); }
    public Particle particle(String path, Particle fallback) {
        // The name is upper-cased before lookup, so "flame" works; an unknown name returns the
        // fallback.
        try { return Particle.valueOf(text(path, fallback.name()).toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
