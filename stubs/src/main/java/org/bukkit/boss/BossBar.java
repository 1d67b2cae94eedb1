// Stand-in for the Minecraft server's API: a boss bar; the console prints its title when shown or changed.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        Bukkit.getServer().print("[" + player.getName() + "] boss bar: " + title);
    }

    public void removeAll() {
        players.clear();
    }

    public void setTitle(String title) {
        if (!players.isEmpty() && !title.equals(this.title)) Bukkit.getServer().print("[boss bar] " + title);
        this.title = title;
    }

    /** The console prints no progress; a value outside 0 to 1 is refused, as on a server. */
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
    }
}
