// Stand-in for the Paper API: the global region scheduler, on the stand-in server's main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Clock;

public class GlobalRegionScheduler {
    private final Clock clock;

    public GlobalRegionScheduler(Clock clock) { this.clock = clock; }

    public void execute(Plugin plugin, Runnable run) { clock.later(0, run); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        ScheduledTask scheduled = new ScheduledTask();
        clock.later(delayTicks, () -> scheduled.run(task));
        return scheduled;
    }
}
