// Stand-in for the Minecraft server's API: the shapes of banner layers.
package org.bukkit.block.banner;

public enum PatternType {
    BORDER, STRIPE_TOP, STRIPE_BOTTOM, STRIPE_CENTER, CROSS, HALF_VERTICAL, TRIANGLE_TOP, CIRCLE, RHOMBUS, GRADIENT
}
