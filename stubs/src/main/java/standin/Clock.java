// Stand-in for the Paper server: its main-thread tick clock and its async thread pool.
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Server;

/**
 * Main-thread tasks run on the thread that drives the server, at their tick; async tasks run on a
 * pool. runUntilIdle returns once nothing is due at the current tick and no async task is running.
 */
public final class Clock {
    private record Due(long at, long order, Runnable run) {}

    private final Server server;
    private final PriorityQueue<Due> queue = new PriorityQueue<>(Comparator.comparingLong(Due::at).thenComparingLong(Due::order));
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick, order;
    private int running;

    public Clock(Server server) { this.server = server; }

    public synchronized void later(long delayTicks, Runnable run) {
        queue.add(new Due(tick + Math.max(0, delayTicks), order++, run));
        notifyAll();
    }

    public void async(Runnable run) {
        synchronized (this) { running++; }
        pool.execute(() -> {
            try { guarded(run); } finally { synchronized (this) { running--; notifyAll(); } }
        });
    }

    public void runUntilIdle() {
        while (true) {
            Due next;
            synchronized (this) {
                while (true) {
                    Due head = queue.peek();
                    if (head != null && head.at() <= tick) { next = queue.poll(); break; }
                    if (running == 0) return;
                    try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
            guarded(next.run());
        }
    }

    /** Moves the clock on tick by tick, running what falls due at each. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            synchronized (this) { tick++; }
            runUntilIdle();
        }
    }

    /** Drops every task not yet run and stops the pool. */
    public void shutdown() {
        synchronized (this) { queue.clear(); }
        pool.shutdownNow();
    }

    private void guarded(Runnable run) {
        try { run.run(); } catch (Throwable error) { server.print("log", "SEVERE task failed: " + error); }
    }
}
