// Stand-in for the Paper API: a task handed to one of Paper's region schedulers.
package io.papermc.paper.threadedregions.scheduler;

public class ScheduledTask {
    public enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }

    private volatile boolean cancelled;

    public CancelledState cancel() {
        if (cancelled) return CancelledState.CANCELLED_ALREADY;
        cancelled = true;
        return CancelledState.CANCELLED_BY_CALLER;
    }

    /** Runs the task's body unless it was cancelled first. */
    void run(java.util.function.Consumer<ScheduledTask> body) { if (!cancelled) body.accept(this); }
}
