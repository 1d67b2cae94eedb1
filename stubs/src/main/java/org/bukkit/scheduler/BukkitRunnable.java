// Stand-in for the Minecraft server's API: a task run on the server's scheduler or on a thread of its own.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    long nextTick;
    long period = -1;
    boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /** First run after delay ticks (the next tick for 0), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().getScheduler().schedule(this, delay, period);
    }

    public void runTask(JavaPlugin plugin) {
        runTaskLater(plugin, 0);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        Bukkit.getServer().getScheduler().schedule(this, delay, -1);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) {
        Thread thread = new Thread(this, "async task");
        thread.setDaemon(true);
        thread.start();
    }
}
