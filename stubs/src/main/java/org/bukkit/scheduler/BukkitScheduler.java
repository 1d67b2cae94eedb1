// Stand-in for the Minecraft server's API: the main-thread scheduler, counted in ticks of 1/20 s.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

public class BukkitScheduler {
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    void schedule(BukkitRunnable task, long delay, long period) {
        task.nextTick = currentTick + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Runs every task that is due; a task's failure is printed and it stays scheduled, as on a server. */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) continue;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (task.period < 0) task.cancelled = true;
            else task.nextTick = currentTick + Math.max(1, task.period);
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
