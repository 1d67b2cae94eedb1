// Stand-in for the Minecraft server's API: a player known by id, online or not.
package org.bukkit;

public class OfflinePlayer {
    private final String name;

    public OfflinePlayer(String name) {
        this.name = name;
    }

    /** Null for a player this server has never seen. */
    public String getName() {
        return name;
    }
}
