/*
 * Chooses where tasks run: asynchronously, globally, on a player's scheduler, or globally after a
 * delay.
 */
package com.evrorio.duskgiveaways.scheduler;

import java.time.Duration;

import org.bukkit.entity.Player;

public interface SchedulerService {
    void async(Runnable task);
    void global(Runnable task);
    void player(Player player, Runnable task);
    TaskHandle laterGlobal(Duration delay, Runnable task);
}
