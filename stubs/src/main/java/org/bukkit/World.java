// Stand-in for the Minecraft server's API: a flat world, solid below y 64 and air from 64 up.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.banner.Pattern;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Material> types = new HashMap<>();
    private final Map<String, List<Pattern>> patterns = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return types.getOrDefault(key(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        types.put(key(x, y, z), type);
        patterns.remove(key(x, y, z));
    }

    public List<Pattern> getPatterns(int x, int y, int z) {
        return patterns.getOrDefault(key(x, y, z), List.of());
    }

    public void setPatterns(int x, int y, int z, List<Pattern> layers) {
        patterns.put(key(x, y, z), List.copyOf(layers));
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    /**
     * Only prints a line here; a real server spawns an item entity near the location.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] dropped " + item + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    @Override
    public String toString() {
        return name;
    }
}
