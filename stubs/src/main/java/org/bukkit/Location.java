// Stand-in for the Paper API: a position in a world.
package org.bukkit;

public class Location {
    private double x, y, z;

    public Location(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }

    /** Moves this location, as Bukkit does, and returns it. */
    public Location add(double x, double y, double z) {
        this.x += x; this.y += y; this.z += z;
        return this;
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
