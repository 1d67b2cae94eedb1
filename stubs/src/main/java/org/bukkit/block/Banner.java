// Stand-in for the Minecraft server's API: the state of a banner block, its pattern layers.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.banner.Pattern;

public class Banner extends BlockState {
    private List<Pattern> patterns;

    public Banner(Block block) {
        super(block);
        Location at = block.getLocation();
        patterns = new ArrayList<>(block.getWorld().getPatterns(at.getBlockX(), at.getBlockY(), at.getBlockZ()));
    }

    public void setPatterns(List<Pattern> patterns) {
        this.patterns = new ArrayList<>(patterns);
    }

    /**
     * Always true here; Bukkit gives false once the block's type has changed.
     */
    @Override
    public boolean update() {
        Location at = block.getLocation();
        block.getWorld().setPatterns(at.getBlockX(), at.getBlockY(), at.getBlockZ(), patterns);
        return true;
    }
}
