// Stand-in for the Minecraft server's API: block and item types, each knowing whether it is solid.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), OAK_PLANKS(true), SAND(true),
    TNT(true), WATER(false), LAVA(false), FIRE(false), TORCH(false), WHITE_BANNER(false), DIAMOND(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
