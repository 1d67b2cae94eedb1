// Stand-in for the Minecraft server's API: whoever types a command; here, a player.
package org.bukkit.command;

public interface CommandSender {
}
