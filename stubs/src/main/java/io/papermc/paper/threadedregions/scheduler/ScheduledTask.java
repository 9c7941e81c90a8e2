// Stand-in for the Paper API: a task handed to one of Paper's region schedulers.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public class ScheduledTask {
    public enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }

    private final Plugin plugin;
    private volatile boolean cancelled;

    public ScheduledTask(Plugin plugin) { this.plugin = plugin; }

    public Plugin getOwningPlugin() { return plugin; }
    public boolean isCancelled() { return cancelled; }

    public CancelledState cancel() {
        if (cancelled) return CancelledState.CANCELLED_ALREADY;
        cancelled = true;
        return CancelledState.CANCELLED_BY_CALLER;
    }

    /** Runs the task's body unless it was cancelled first. */
    void run(java.util.function.Consumer<ScheduledTask> body) { if (!cancelled) body.accept(this); }
}
