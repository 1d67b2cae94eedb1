// Stand-in for the Minecraft server's API: creates a plug-in's main class as its plugin.yml names it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** Reads plugin.yml from the loader, creates its main class and gives it pluginsDir/NAME as its data folder. */
    public static JavaPlugin load(ClassLoader loader, File pluginsDir) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsDir, description.getName()));
        return plugin;
    }
}
