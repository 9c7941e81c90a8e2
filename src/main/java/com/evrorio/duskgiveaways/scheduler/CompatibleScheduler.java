package com.evrorio.duskgiveaways.scheduler;

import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs on Paper's region schedulers, which both Paper and Folia serve. A delay is rounded down to
 * 50 ms ticks, and is at least one tick.
 */
public final class CompatibleScheduler implements SchedulerService {
    private final JavaPlugin plugin;

    public CompatibleScheduler(JavaPlugin plugin) { this.plugin = plugin; }

    @Override public void async(Runnable task) { Bukkit.getAsyncScheduler().runNow(plugin, ignored -> task.run()); }
    @Override public void global(Runnable task) { Bukkit.getGlobalRegionScheduler().execute(plugin, task); }
    @Override public void player(Player player, Runnable task) { player.getScheduler().run(plugin, ignored -> task.run(), null); }
    @Override public TaskHandle laterGlobal(Duration delay, Runnable task) {
        var scheduled = Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> task.run(), Math.max(1, delay.toMillis() / 50));
        return scheduled::cancel;
    }
}
