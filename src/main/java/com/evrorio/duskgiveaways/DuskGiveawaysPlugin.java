/*
 * Wires the plugin together on enable. It reads settings and messages from the config, opens the
 * configured database and migrates it, then builds the giveaway, claim and menu services around
 * that one database, scheduler and item codec. After that it registers the menu listener and the
 * giveaway command, and only then runs recovery of unfinished giveaways. Any exception inside that
 * sequence is logged and disables the plugin, and onDisable closes the database handle kept in a
 * field.
 */
package com.evrorio.duskgiveaways;

import com.evrorio.duskgiveaways.command.GiveawayCommand;
import com.evrorio.duskgiveaways.config.CustomizationSettings;
import com.evrorio.duskgiveaways.config.Messages;
import com.evrorio.duskgiveaways.config.PluginSettings;
import com.evrorio.duskgiveaways.gui.MenuService;
import com.evrorio.duskgiveaways.listener.MenuListener;
import com.evrorio.duskgiveaways.reward.ItemCodec;
import com.evrorio.duskgiveaways.scheduler.CompatibleScheduler;
import com.evrorio.duskgiveaways.scheduler.SchedulerService;
import com.evrorio.duskgiveaways.service.ClaimService;
import com.evrorio.duskgiveaways.service.GiveawayService;
import com.evrorio.duskgiveaways.storage.Database;
import com.evrorio.duskgiveaways.storage.SqliteDatabase;

import java.io.File;
import java.util.Locale;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuskGiveawaysPlugin extends JavaPlugin {
    /**
     * Kept in a field, unlike the other services, so onDisable can close it; it stays null if
     * startup fails before a storage backend is built.
     */
    private Database database;

    @Override
    public void onEnable() {
        // The folder must exist before saveDefaultConfig writes config.yml and before the SQLite
        // file path under it is used. This check sits outside the try, so a failure here goes to
        // the server instead of taking the logged disable path.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder");
        }
        saveDefaultConfig();
        try {
            PluginSettings settings = PluginSettings.load(getConfig());
            Messages messages = new Messages(this);
            CustomizationSettings customization = new CustomizationSettings(this);
            SchedulerService scheduler = new CompatibleScheduler(this);
            // Upper-casing with Locale.ROOT makes the setting case-insensitive, so "sqlite" or
            // "MariaDb" still match the switch below.
            String storageType = getConfig().getString("storage.type", "SQLITE").toUpperCase(Locale.ROOT);
            database = switch (storageType) {
                // Pool size defaults to 1 for the SQLite file but to 10 for a MySQL or MariaDB
                // server.
                case "SQLITE" -> new SqliteDatabase(new File(getDataFolder(),
                        getConfig().getString("storage.sqlite-file", "giveaways.db")),
                        getConfig().getInt("storage.pool-size", 1), getLogger());
                case "MYSQL", "MARIADB" -> SqliteDatabase.mysql(getConfig().getString("storage.mysql.host", "127.0.0.1"),
                        getConfig().getInt("storage.mysql.port", 3306),
                        getConfig().getString("storage.mysql.database", "duskgiveaways"),
                        getConfig().getString("storage.mysql.username", "root"),
                        getConfig().getString("storage.mysql.password", ""),
                        getConfig().getBoolean("storage.mysql.ssl", false),
                        getConfig().getInt("storage.pool-size", 10), getLogger());
                default -> throw new IllegalArgumentException("Unknown storage.type: " + storageType);
            };
            // Migration runs before any service is built, so every service is constructed against
            // the migrated schema.
            database.migrate();

            ItemCodec codec = new ItemCodec();
            GiveawayService giveaways = new GiveawayService(database, scheduler, codec, settings, messages, customization);
            ClaimService claims = new ClaimService(database, scheduler, codec);
            MenuService menus = new MenuService(giveaways, settings, scheduler, messages, codec, customization);
            getServer().getPluginManager().registerEvents(new MenuListener(menus), this);

            GiveawayCommand executor = new GiveawayCommand(menus, giveaways, claims, database, messages, scheduler);
            PluginCommand command = getCommand("giveaway");
            if (command == null) throw new IllegalStateException("plugin.yml command missing");
            command.setExecutor(executor);
            command.setTabCompleter(executor);

            // Runs last, once storage, services, listener and command are all in place.
            giveaways.recover();
            getLogger().info("DuskGiveaways enabled with durable SQLite storage.");
        } catch (Exception exception) {
            // Bukkit's disablePlugin calls onDisable, which closes the database if it was opened
            // before the failure.
            getLogger().severe("DuskGiveaways cannot safely start: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (database != null) database.close();
    }
}
