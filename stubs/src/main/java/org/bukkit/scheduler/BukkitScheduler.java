// Stand-in for the Bukkit server API (not a real server): runs tasks on the main thread's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.java.JavaPlugin;

/** Tasks may be handed over from any thread; they run on the thread that calls tick(). */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastId = 0;
    private long currentTick = 0;

    /** Runs the task after delay ticks, then every period ticks; returns the task's id. */
    public synchronized int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastId, new Task(task, currentTick + Math.max(1, delay), period));
        return lastId;
    }

    /** Runs the task once, at the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        scheduleSyncRepeatingTask(plugin, task, 1, 0);
    }

    /** Runs the task at the next tick; its future gives the result. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    public synchronized void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** Called by the host once a tick on the main thread. */
    public void tick() {
        List<Map.Entry<Integer, Task>> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Map.Entry<Integer, Task> entry : tasks.entrySet())
                if (entry.getValue().due <= currentTick)
                    due.add(entry);
        }
        for (Map.Entry<Integer, Task> entry : due) {
            Task task = entry.getValue();
            synchronized (this) {
                // a task cancelled by one that ran before it in this tick is skipped
                if (tasks.get(entry.getKey()) != task)
                    continue;
                if (task.period > 0)
                    task.due = currentTick + task.period;
                else
                    tasks.remove(entry.getKey());
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
