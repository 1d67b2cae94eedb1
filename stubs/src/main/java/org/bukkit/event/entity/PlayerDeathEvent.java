// Stand-in for the Minecraft server's API: a player dying.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Fixed death message here; Bukkit also offers setDeathMessage.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
