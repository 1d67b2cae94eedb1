// Stand-in for the Minecraft server's API: an online player; what the player sees is printed by the Server.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final boolean op;
    private final Spigot spigot = new Spigot();
    private Location location;
    private String playerListName;
    private String customName;
    private String actionBar = "";
    private long actionBarTick;

    public Player(UUID id, String name, boolean op, Location location) {
        super(id);
        this.name = name;
        this.op = op;
        this.location = location;
        this.playerListName = name;
    }

    private static Server server() {
        return Bukkit.getServer();
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    /** Every permission the plug-in asks for defaults to ops only. */
    public boolean hasPermission(String permission) {
        return op;
    }

    /** Online while the server holds this player; one who joins again is a new Player. */
    public boolean isOnline() {
        return server().getPlayer(getUniqueId()) == this;
    }

    public void sendMessage(String message) {
        server().print("[" + name + "] " + message);
    }

    /** A new copy each call. */
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Fires a move event first, as a teleport is a move; a cancelled one leaves the player where it was. */
    public boolean teleport(Location destination) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), destination.clone());
        server().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        location = destination.clone();
        server().print("[" + name + "] teleported to " + location.getWorld() + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return true;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server().print("[" + name + "] sound " + sound);
    }

    public void setPlayerListName(String listName) {
        if (!listName.equals(playerListName)) server().print("[" + name + "] list name: " + listName);
        playerListName = listName;
    }

    public void setCustomName(String customName) {
        if (!customName.equals(this.customName)) server().print("[" + name + "] custom name: " + customName);
        this.customName = customName;
    }

    /** The console shows no name tags, so there is nothing to change. */
    public void setCustomNameVisible(boolean visible) {
    }

    /** Zero health kills the player. */
    public void setHealth(double health) {
        if (health <= 0) server().kill(this);
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        /** The action bar is printed when its text changes, or when it shows again after fading for a second. */
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(text);
                return;
            }
            long tick = server().getScheduler().getCurrentTick();
            if (!text.equals(actionBar) || tick - actionBarTick > 20) server().print("[" + name + "] action bar: " + text);
            actionBar = text;
            actionBarTick = tick;
        }
    }
}
