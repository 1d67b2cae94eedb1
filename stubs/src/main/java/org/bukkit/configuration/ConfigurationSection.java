// Stand-in for the Minecraft server's API: a tree of settings addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    private Object get(String path) {
        Object node = map;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }

    /** A null value removes the path; a Location is stored as its world name, coordinates and facing. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            node.remove(last);
        } else if (value instanceof Location loc) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("world", loc.getWorld() == null ? null : loc.getWorld().getName());
            fields.put("x", loc.getX());
            fields.put("y", loc.getY());
            fields.put("z", loc.getZ());
            fields.put("yaw", (double) loc.getYaw());
            fields.put("pitch", (double) loc.getPitch());
            node.put(last, fields);
        } else {
            node.put(last, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    /**
     * Only the top-level keys, whatever deep says, unlike Bukkit, where deep also gives every
     * nested path such as a.b.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** Empty when the path is absent or holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }

    /** The world is looked up by name on the running server; null when it has no such world. */
    public Location getLocation(String path) {
        // An unknown world name gives a Location with a null world here, whereas Bukkit's
        // Location.deserialize throws for it.
        if (!(get(path) instanceof Map<?, ?> fields)) return null;
        Object world = fields.get("world");
        return new Location(world == null ? null : Bukkit.getServer().getWorld(world.toString()),
                number(fields.get("x")), number(fields.get("y")), number(fields.get("z")),
                (float) number(fields.get("yaw")), (float) number(fields.get("pitch")));
    }

    private static double number(Object value) {
        return value instanceof Number n ? n.doubleValue() : 0;
    }
}
