// Stand-in for the Minecraft server's API: a block catching fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockIgniteEvent extends BlockEvent {
    public BlockIgniteEvent(Block block) {
        super(block);
    }
}
