// Stand-in for the Paper API: a player's own scheduler, on the stand-in server's main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.Clock;

public class EntityScheduler {
    private final Clock clock;
    private final Player player;

    public EntityScheduler(Clock clock, Player player) { this.clock = clock; this.player = player; }

    /** Null when the player is already gone; a player who leaves before the task runs gets retired instead. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!player.isOnline()) return null;
        ScheduledTask scheduled = new ScheduledTask();
        clock.later(0, () -> {
            if (player.isOnline()) scheduled.run(task);
            else if (retired != null) retired.run();
        });
        return scheduled;
    }
}
