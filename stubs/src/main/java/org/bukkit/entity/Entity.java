// Stand-in for the Minecraft server's API: anything that lives in a world, such as a mob or a player.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {
    private final UUID id;

    public Entity(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }
}
