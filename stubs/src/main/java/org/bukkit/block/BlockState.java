// Stand-in for the Minecraft server's API: a copy of a block's data, written back by update().
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean update() {
        return true;
    }
}
