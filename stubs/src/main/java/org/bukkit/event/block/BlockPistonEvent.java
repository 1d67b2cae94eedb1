// Stand-in for the Minecraft server's API: a piston moving the blocks in front of it.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public abstract class BlockPistonEvent extends BlockEvent {
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
