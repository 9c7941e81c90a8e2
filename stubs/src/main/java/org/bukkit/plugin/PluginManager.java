// Stand-in for the Paper server: loads a plug-in from its plugin.yml, hands events to its
// listeners and commands to its executors.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, so a non-public @EventHandler is never called, while
        // Bukkit also scans the class's declared methods and makes them accessible.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) handlers.add(new Handler(plugin, listener, method));
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order with no priorities, and no handler can ask to skip
        // cancelled events, unlike Bukkit's priority order and ignoreCancelled option.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !isPluginEnabled(handler.plugin())) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (IllegalAccessException | InvocationTargetException error) {
                Throwable cause = error instanceof InvocationTargetException target ? target.getCause() : error;
                server.print("log", "SEVERE Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + cause);
            }
        }
    }

    public boolean isPluginEnabled(Plugin plugin) { return plugin instanceof JavaPlugin java && java.isEnabled(); }

    /** Calls onDisable once; the plug-in's commands and listeners stop answering. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        java.getLogger().info("Disabling " + java.getName());
        java.setEnabled(false);
        try { java.onDisable(); } catch (RuntimeException error) { server.print("log", "SEVERE Error disabling " + java.getName() + ": " + error); }
    }

    public void disableAll() { plugins.forEach(this::disablePlugin); }

    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }

    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Loads the plug-in in a jar or classes folder and enables it, with its data folder under plugins/. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File source, File serverFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml in " + source);
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) { description = new Yaml().load(in); }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(serverFolder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only the declared names are registered, so plugin.yml aliases are ignored here, while
        // Bukkit registers them too.
        declared.forEach((command, values) -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command,
                String.valueOf(values == null ? "/" + command : values.getOrDefault("usage", "/" + command)).replace("<command>", command), plugin)));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, values) -> {
            if (values != null && values.get("default") != null) permissionDefaults.put(permission, String.valueOf(values.get("default")).toLowerCase(Locale.ROOT));
        });
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.setEnabled(true);
        try { plugin.onEnable(); }
        catch (Throwable error) {
            server.print("log", "SEVERE Error occurred while enabling " + name + ": " + error);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** Runs a command line without its slash; false when no enabled plug-in has that command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        // The command's plugin.yml permission is never checked here, while Bukkit refuses a sender
        // who lacks it before the executor runs.
        if (command == null || !isPluginEnabled(command.getPlugin()) || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(Component.text(command.getUsage()));
            }
        } catch (RuntimeException error) {
            server.print("log", "SEVERE Unhandled exception executing '" + line + "': " + error);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The completions for the line's last word; a line that ends in a space completes an empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // With no completer this gives an empty list, whereas Bukkit falls back to matching online
        // player names, as it also does when the completer returns null.
        if (command == null || !isPluginEnabled(command.getPlugin()) || command.getTabCompleter() == null || words.length < 2) return new ArrayList<>();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
