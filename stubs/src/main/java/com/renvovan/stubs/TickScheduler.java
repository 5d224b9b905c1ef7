/*
 * Unlike Bukkit's scheduler, time advances only when tick() is called, and awaitAsync blocks until
 * async tasks already started finish.
 */
package com.renvovan.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in do agendador do servidor, movido a ticks: a cada {@link #tick()} as tarefas vencidas da
 * thread principal rodam ali mesmo e as assíncronas vão para um pool de threads.
 */
public final class TickScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable action;
        private final boolean async;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable action, boolean async, long delay, long period) {
            this.owner = owner;
            this.action = action;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Assíncrona");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private long currentTick;

    /**
     * Bukkit rejects a null or disabled plugin here; this stub accepts any owner, including the
     * null used for console lines.
     */
    private synchronized BukkitTask schedule(Plugin owner, Runnable action, boolean async, long delay, long period) {
        Task task = new Task(owner, action, async, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Avança um tick; só a thread principal chama. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.due <= currentTick) due.add(task);
            }
            for (Task task : due) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.async) {
                synchronized (running) {
                    running.removeIf(Future::isDone);
                    running.add(pool.submit(() -> run(task)));
                }
            } else {
                run(task);
            }
        }
    }

    private void run(Task task) {
        try {
            task.action.run();
        } catch (RuntimeException e) {
            System.out.println("Tarefa de " + (task.owner == null ? "servidor" : task.owner.getName())
                    + " falhou: " + e);
        }
    }

    /** Espera as tarefas assíncronas já iniciadas terminarem (os testes avançam ticks assim). */
    public void awaitAsync() throws InterruptedException {
        while (true) {
            Future<?> next;
            synchronized (running) {
                if (running.isEmpty()) return;
                next = running.remove(0);
            }
            try {
                next.get();
            } catch (ExecutionException ignored) {
            }
        }
    }
}
