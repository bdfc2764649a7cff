// Stand-in for the server (not a real Bukkit server): a scheduler driven by explicit ticks.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time moves only in {@link #tick()}. A task scheduled with delay d (0 counts as 1) runs at the tick
 * d ticks later, never in the tick that scheduled it. Sync tasks run on the thread calling tick();
 * async tasks start on worker threads at their tick, and {@link #awaitAsync()} waits for them.
 */
public class HostScheduler implements BukkitScheduler {
    private final HostServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Host Async Task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;
    private int running;

    HostScheduler(HostServer server) {
        this.server = server;
    }

    /** A scheduled task. */
    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Object body;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Object body, long nextRun, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (HostScheduler.this) {
                tasks.remove(this);
            }
        }

        @SuppressWarnings("unchecked")
        void execute() {
            try {
                if (body instanceof Runnable) {
                    ((Runnable) body).run();
                } else {
                    ((Consumer<? super BukkitTask>) body).accept(this);
                }
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " v" + plugin.getDescription().getVersion()
                        + " generated an exception while executing task " + id, t);
                server.recordError(t);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Object body, long delay, long period, boolean async) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(delay, 1), period, async);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(period, 1), false);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(period, 1), false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(period, 1), true);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks)) {
            if (t.plugin == plugin) {
                t.cancelled = true;
                tasks.remove(t);
            }
        }
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** Number of tasks waiting for a later tick. */
    public synchronized int getPendingCount() {
        return tasks.size();
    }

    /** Advances one tick: runs the sync tasks that are due, in (due tick, id) order, and starts due async ones. */
    public void tick() {
        List<Task> due;
        long now;
        synchronized (this) {
            // Ticks advance only when tick() is called, not twenty times a second as on a real
            // server, so a due task waits until the caller ticks.
            now = ++currentTick;
            due = new ArrayList<>();
            for (Task t : tasks) {
                if (t.nextRun <= now) {
                    due.add(t);
                }
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            synchronized (this) {
                if (t.cancelled) {
                    continue;
                }
                if (t.period > 0) {
                    t.nextRun = now + t.period;
                } else {
                    tasks.remove(t);
                }
                if (t.async) {
                    running++;
                }
            }
            if (t.async) {
                pool.execute(() -> {
                    try {
                        t.execute();
                    } finally {
                        synchronized (HostScheduler.this) {
                            running--;
                            HostScheduler.this.notifyAll();
                        }
                    }
                });
            } else {
                t.execute();
            }
        }
    }

    /** Waits (up to 30 s) until no async task is running. */
    public synchronized void awaitAsync() {
        long end = System.currentTimeMillis() + 30_000;
        while (running > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                server.getLogger().warning(running + " async task(s) still running after 30 s");
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Drops every task and stops the worker threads. */
    public synchronized void shutdown() {
        for (Task t : tasks) {
            t.cancelled = true;
        }
        tasks.clear();
        pool.shutdown();
    }
}
