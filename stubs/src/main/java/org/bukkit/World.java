// Stand-in for the Paper API: the one world of the stand-in server; what happens in it is printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;

    public World(Server server) { this.server = server; }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        server.print("world", "particle " + particle + " x" + count + " at " + location);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("world", "dropped " + Server.describe(item) + " at " + location);
    }
}
