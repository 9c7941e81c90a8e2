// Stand-in for the Paper server: the console sender, which holds every permission.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class Console implements CommandSender {
    private final Server server;

    public Console(Server server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(Component message) { server.print("console", Server.plain(message)); }
}
