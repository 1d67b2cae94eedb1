package com.garberia.homebase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stand-in server with HomeBase loaded as it loads a jar from plugins/ (here from the test class
 * path), typed console lines, hand-driven ticks and the lines that the players would see.
 */
final class Host {
    final List<String> out = new ArrayList<>();
    final Server server = new Server(out::add);
    final File pluginsDir;

    /** settings: config.yml keys and values written before the plug-in is enabled. */
    Host(File pluginsDir, Object... settings) throws Exception {
        this.pluginsDir = pluginsDir;
        if (settings.length > 0) config(settings);
        server.loadPlugin(Host.class.getClassLoader(), pluginsDir);
    }

    /** Changes keys of the data folder's config.yml, starting from the jar's when there is none. */
    void config(Object... settings) throws IOException {
        File file = new File(pluginsDir, "HomeBase/config.yml");
        if (!file.exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            try (InputStream in = Host.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(file);
    }

    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) server.execute(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    List<String> tick(int ticks) {
        int from = out.size();
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
        return new ArrayList<>(out.subList(from, out.size()));
    }

    Material block(int x, int y, int z) {
        return server.getWorld("world").getType(x, y, z);
    }

    static void has(List<String> lines, String... texts) {
        for (String text : texts) assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "'" + text + "' not in " + lines);
    }

    static void lacks(List<String> lines, String text) {
        assertTrue(lines.stream().noneMatch(l -> l.contains(text)), () -> "'" + text + "' in " + lines);
    }
}
