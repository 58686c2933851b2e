// Stand-in for the Paper server: tasks on a manual tick clock, async tasks on an executor, entity schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final long IDLE_TIMEOUT_MS = 30_000;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> queue = new ArrayList<>();
    private final Object idle = new Object();
    private final ExecutorService async;
    private int running;
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final long period;
        final Consumer<Task> body;
        final StandInEntity entity;
        final Runnable retired;
        long nextRun;
        volatile boolean cancelled;
        final ScheduledTask handle = this::cancelTask;

        Task(Plugin plugin, long delay, long period, Consumer<Task> body, StandInEntity entity, Runnable retired) {
            this.plugin = plugin;
            this.period = period;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        /** Runs the body; a repeating task that is not cancelled goes back in the queue for its next run. */
        void runNow() {
            try {
                body.accept(this);
            } catch (Throwable ex) {
                server.logger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", ex);
            }
            if (period > 0 && !cancelled) {
                nextRun = currentTick + period;
                synchronized (queue) { queue.add(this); }
            }
        }

        @Override public void cancel() { cancelTask(); }

        /**
         * Always reports CANCELLED_BY_CALLER, even for a task that was already cancelled or
         * already ran; Paper's ScheduledTask.cancel() returns other CancelledState values, such as
         * CANCELLED_ALREADY or ALREADY_EXECUTED, in those cases.
         */
        ScheduledTask.CancelledState cancelTask() {
            cancelled = true;
            synchronized (queue) { queue.remove(this); }
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private Task schedule(Plugin plugin, boolean sync, long delay, long period, Consumer<Task> body, StandInEntity entity, Runnable retired) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, delay, period < 0 ? -1 : Math.max(1, period), body, entity, retired);
        if (sync) {
            synchronized (queue) { queue.add(task); }
        } else {
            submit(task);
        }
        return task;
    }

    private static Consumer<Task> of(Runnable r) { return t -> r.run(); }

    /** Runs work on the async executor, counted so that {@link #waitIdle()} can wait for it. */
    void submit(Task task) {
        synchronized (idle) { running++; }
        async.execute(() -> {
            try {
                if (!task.cancelled) task.runNow();
            } finally {
                synchronized (idle) { running--; idle.notifyAll(); }
            }
        });
    }

    /** Runs something on the async executor and waits for it. */
    void runAsyncAndWait(Runnable work) {
        try {
            async.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            server.logger().log(Level.SEVERE, "Error on the async executor", e.getCause());
        }
    }

    /** Waits until no async task is running and the common pool is quiet (at most 30 s). */
    void waitIdle() {
        long deadline = System.currentTimeMillis() + IDLE_TIMEOUT_MS;
        while (true) {
            synchronized (idle) {
                while (running > 0 && System.currentTimeMillis() < deadline) {
                    try { idle.wait(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
            boolean quiet = ForkJoinPool.commonPool().awaitQuiescence(50, TimeUnit.MILLISECONDS);
            synchronized (idle) {
                if (running == 0 && quiet) return;
            }
            if (System.currentTimeMillis() >= deadline) {
                server.logger().warning("Async work still running after " + IDLE_TIMEOUT_MS / 1000 + " s; going on");
                return;
            }
        }
    }

    /** One tick: the tasks due now run here, in order. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            for (Task t : queue) if (t.nextRun <= currentTick) due.add(t);
            queue.removeAll(due);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) continue;
            if (task.entity != null && !task.entity.isValid()) {
                if (task.retired != null) task.retired.run();
                continue;
            }
            task.runNow();
        }
    }

    void shutdown() {
        synchronized (queue) { queue.forEach(t -> t.cancelled = true); queue.clear(); }
        async.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, true, 0, -1, of(task), null, null); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, false, 0, -1, of(task), null, null); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, true, delay, -1, of(task), null, null); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, true, delay, period, of(task), null, null); }

    @Override public void cancelTasks(Plugin plugin) {
        synchronized (queue) { new ArrayList<>(queue).stream().filter(t -> t.plugin == plugin).forEach(Task::cancel); }
    }

    EntityScheduler entityScheduler(StandInEntity entity) {
        return new EntityScheduler() {
            @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                if (!entity.isValid()) return null;
                // A delay below 1 is silently raised to 1 by the Task constructor; Paper's
                // EntityScheduler.runDelayed throws IllegalArgumentException for such a delay
                // instead.
                return schedule(plugin, true, delayTicks, -1, t -> task.accept(t.handle), entity, retired).handle;
            }
        };
    }
}
