// Stand-in for the Minecraft server's API: a boss bar's colour.
package org.bukkit.boss;

public enum BarColor {
    RED
}
