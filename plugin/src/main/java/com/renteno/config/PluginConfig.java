/*
 * Reads the plugin's YAML settings file in the plugin data folder into typed fields and exposes
 * them through getters. The constructor makes sure the folder exists and then calls loadConfig. On
 * first start, loadConfig writes a default file from the field initializers, then reads every key
 * back, falling back to each field's current value and clamping the numeric ones. saveConfig
 * writes the loaded YAML object back to the same file.
 */
package com.renteno.config;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginConfig {
    private final Logger logger;
    private final File configFolder;
    private final File configFile;
    /**
     * Holds the YAML tree read by loadConfig; saveConfig writes this object, not the fields below.
     */
    private FileConfiguration configuration;
    
    /**
     * These initializers serve twice: as the values written to a fresh file, and as the fallbacks
     * when an existing file lacks a key.
     */
    private String host = "0.0.0.0";
    private int port = 25555;
    private String adminUsername = "";
    private String adminPassword = "";
    private boolean adminProtected = true;
    private boolean rateLimiting = true;
    private int sessionTimeoutMinutes = 30;
    private boolean autoSync = true;
    private boolean notifyOnAdd = true;
    private int maxMessageLength = 500;
    
    public PluginConfig(JavaPlugin plugin) {
        this.logger = plugin.getLogger();
        this.configFolder = plugin.getDataFolder();
        this.configFile = new File(configFolder, "config.yml");
        
        // A failed mkdirs is only logged, and loading still proceeds.
        if (!configFolder.exists() && !configFolder.mkdirs()) {
            logger.warning("Failed to create config directory: " + configFolder.getAbsolutePath());
        }
        
        loadConfig();
    }
    
    private void loadConfig() {
        if (!configFile.exists()) {
            // 首次启动，生成默认配置
            createDefaultConfig();
        }
        
        // The file is read after any default file has been written, so a first start reads back
        // exactly the defaults.
        configuration = YamlConfiguration.loadConfiguration(configFile);
        
        host = configuration.getString("web.host", host);
        // The port is forced into 1..65535, so 70000 becomes 65535, and 0 or a negative value
        // becomes 1.
        port = clamp(configuration.getInt("web.port", port), 1, 65535);
        adminUsername = configuration.getString("admin.username", adminUsername);
        adminPassword = configuration.getString("admin.password", adminPassword);
        adminProtected = configuration.getBoolean("admin.protected", adminProtected);
        rateLimiting = configuration.getBoolean("security.rate-limiting", rateLimiting);
        // A timeout below one minute, such as 0 or -5, becomes 1; there is no upper bound.
        sessionTimeoutMinutes = Math.max(1, configuration.getInt("security.session-timeout-minutes", sessionTimeoutMinutes));
        autoSync = configuration.getBoolean("whitelist.auto-sync", autoSync);
        notifyOnAdd = configuration.getBoolean("whitelist.notify-on-add", notifyOnAdd);
        // Message length is held in 1..10000: 20000 becomes 10000 and 0 becomes 1.
        maxMessageLength = Math.max(1, Math.min(10000, configuration.getInt("applications.max-message-length", maxMessageLength)));
    }
    
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    
    /**
     * Each dotted key is stored as a nested YAML section. A failed save is only logged, and
     * loadConfig then reads whatever the file holds.
     */
    private void createDefaultConfig() {
        configuration = new YamlConfiguration();
        configuration.set("web.host", host);
        configuration.set("web.port", port);
        configuration.set("admin.username", adminUsername);
        configuration.set("admin.password", adminPassword);
        configuration.set("admin.protected", adminProtected);
        configuration.set("security.rate-limiting", rateLimiting);
        configuration.set("security.session-timeout-minutes", sessionTimeoutMinutes);
        configuration.set("whitelist.auto-sync", autoSync);
        configuration.set("whitelist.notify-on-add", notifyOnAdd);
        configuration.set("applications.max-message-length", maxMessageLength);
        
        try {
            configuration.save(configFile);
        } catch (Exception e) {
            logger.severe("Failed to save config file: " + e.getMessage());
        }
    }
    
    /**
     * Clamped values are not written back: a file holding port 70000 keeps 70000, even though
     * getPort returns 65535.
     */
    public void saveConfig() {
        try {
            configuration.save(configFile);
        } catch (Exception e) {
            logger.severe("Failed to save config: " + e.getMessage());
        }
    }
    
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getAdminUsername() { return adminUsername; }
    public String getAdminPassword() { return adminPassword; }
    public boolean isAdminProtected() { return adminProtected; }
    public boolean isRateLimiting() { return rateLimiting; }
    public int getSessionTimeoutMinutes() { return sessionTimeoutMinutes; }
    public boolean isAutoSync() { return autoSync; }
    public boolean isNotifyOnAdd() { return notifyOnAdd; }
    public int getMaxMessageLength() { return maxMessageLength; }
}
