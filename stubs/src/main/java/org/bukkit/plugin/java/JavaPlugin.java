// RenteNo's stand-in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private FileConfiguration config;

    // Called by the stand-in server before onEnable; registers the commands of plugin.yml.
    public final void initStandIn(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        description.getCommands().forEach((k, v) -> {
            Object usage = v instanceof Map<?, ?> m ? m.get("usage") : null;
            commands.put(k.toString(), new PluginCommand(k.toString(), usage == null ? "/" + k : usage.toString()));
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Logger getLogger() { return Logger.getLogger(description.getName()); }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            // A missing embedded config.yml returns quietly in this stub, whereas Bukkit's
            // saveResource throws IllegalArgumentException.
            if (in == null || file.exists()) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Defaults from the embedded config.yml are not attached in this stub, unlike Bukkit's
     * reloadConfig.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
