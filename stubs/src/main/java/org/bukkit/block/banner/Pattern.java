// Stand-in for the Minecraft server's API: one layer of a banner.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public record Pattern(DyeColor color, PatternType pattern) {
}
