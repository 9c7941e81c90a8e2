// Stand-in for the Paper API: the async scheduler, on the stand-in server's thread pool.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Clock;

public class AsyncScheduler {
    private final Clock clock;

    public AsyncScheduler(Clock clock) { this.clock = clock; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        clock.async(() -> scheduled.run(task));
        return scheduled;
    }
}
