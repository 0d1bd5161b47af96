/*
 * Plugin entry point: on enable it builds the configuration, the data store and the whitelist,
 * blacklist, application and log managers, all sharing one DataManager. It then registers both
 * commands and a login listener and starts the embedded web server. Other classes reach these
 * objects through the getters here, so each field stays null until onEnable has run past its
 * assignment. On disable the web server is stopped before data is saved. A config reload replaces
 * only the PluginConfig object, so the web server keeps the host and port it was built with.
 */
package com.renteno;

import com.renteno.commands.RenteNoAdminCommand;
import com.renteno.commands.RenteNoCommand;
import com.renteno.config.PluginConfig;
import com.renteno.data.DataManager;
import com.renteno.manager.AdminManager;
import com.renteno.manager.ApplicationManager;
import com.renteno.manager.BlacklistManager;
import com.renteno.manager.OperationsLog;
import com.renteno.manager.WhitelistManager;
import com.renteno.web.WebServer;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * RenteNo - 服务器白名单黑名单管理插件
 * 插件主类
 *
 * 提供内嵌的Web界面，通过浏览器管理服务器的白名单、黑名单与申请审核。
 */
public class RenteNo extends JavaPlugin {

    /**
     * Set first in onEnable so code reached during startup can already call getInstance; being
     * static, it holds whichever instance was enabled last.
     */
    private static RenteNo instance;
    private PluginConfig config;
    private DataManager dataManager;
    private WhitelistManager whitelistManager;
    private BlacklistManager blacklistManager;
    private ApplicationManager applicationManager;
    private OperationsLog operationsLog;
    private WebServer webServer;

    @Override
    public void onEnable() {
        instance = this;

        // 生成默认 config.yml（如不存在）
        saveDefaultConfig();

        // 初始化配置
        this.config = new PluginConfig(this);

        // 确保字体目录存在
        File fontFolder = new File(getDataFolder(), "font");
        // A failed mkdirs is only logged, and startup continues without the folder.
        if (!fontFolder.exists()) {
            if (!fontFolder.mkdirs()) {
                getLogger().warning("Failed to create font directory: " + fontFolder.getAbsolutePath());
            }
        }

        // 初始化数据管理器
        this.dataManager = new DataManager(this);

        // 初始化管理器
        this.whitelistManager = new WhitelistManager(this, dataManager);
        // Every manager gets the same DataManager, so it must be created before them; the login
        // listener and the web server below also read from it.
        this.blacklistManager = new BlacklistManager(this, dataManager);
        this.applicationManager = new ApplicationManager(this, dataManager);
        this.operationsLog = new OperationsLog(this, dataManager);

        // 注册命令
        getCommand("renteno").setExecutor(new RenteNoCommand(this));
        // Both command names must be declared in plugin.yml, because getCommand returns null for
        // an unknown name.
        getCommand("renteno-admin").setExecutor(new RenteNoAdminCommand(this));

        // 注册玩家登录事件（用于按UUID放行白名单玩家）
        getServer().getPluginManager().registerEvents(new Listener() {
            // Listens for PlayerLoginEvent so that a player in the RenteNo whitelist can join even
            // when the server's own whitelist rejects them.
            @EventHandler
            public void onPlayerLogin(PlayerLoginEvent event) {
                // 如果服务器原生白名单阻止了该玩家（KICK_WHITELIST 原因），
                // 但该玩家的UUID已在 RenteNo 白名单中，则覆盖允许
                if (event.getResult() == PlayerLoginEvent.Result.KICK_FULL
                        || event.getResult() == PlayerLoginEvent.Result.KICK_BANNED
                        || event.getResult() == PlayerLoginEvent.Result.KICK_OTHER) {
                    // Full, banned and other kicks return early, so a RenteNo whitelist entry
                    // never lifts them; a banned player whose UUID is listed stays kicked.
                    return;
                }
                // Only the whitelist kick is overridden, and an ALLOWED result passes both checks
                // unchanged.
                if (event.getResult() == PlayerLoginEvent.Result.KICK_WHITELIST) {
                    if (event.getPlayer().getUniqueId() != null
                            && dataManager.isWhitelisted(event.getPlayer().getUniqueId())) {
                        // allow() sets the result to ALLOWED for this login only; this handler
                        // does not change the server's own whitelist.
                        event.allow();
                        getLogger().info("[RenteNo] Allowed " + event.getPlayer().getName()
                                + " (" + event.getPlayer().getUniqueId() + ") via UUID whitelist check");
                    }
                }
            }
        }, this);

        // 启动Web服务器
        String host = config.getHost();
        int port = config.getPort();
        // Host and port are read once here, so a later reloadPluginConfig does not change where
        // this server listens.
        this.webServer = new WebServer(this, host, port);

        try {
            webServer.start();
            getLogger().info("Web server started on http://" + host + ":" + port);
        } catch (Exception e) {
            // A start failure is logged rather than rethrown, so the plugin stays enabled and
            // webServer stays non-null even though start threw.
            getLogger().log(Level.SEVERE, "Failed to start web server on port " + port + ": " + e.getMessage(), e);
        }

        // 同步白名单到服务器（如果启用）
        if (config.isAutoSync()) {
            // This runs after the web server block, so a failed start does not prevent the sync.
            syncWhitelist();
        }

        // 检查默认管理员密码安全性
        if (!config.getAdminUsername().isEmpty() && !config.getAdminPassword().isEmpty()) {
            // This warning appears whenever both admin.username and admin.password are non-empty.
            // The info line below is logged only when one of them is empty and isAdminProtected is
            // true.
            getLogger().warning("⚠ Security warning: Default admin credentials are still set. " +
                    "Please change admin.username and admin.password in config.yml, or remove them to require web-based admin registration.");
        } else if (config.isAdminProtected()) {
            getLogger().info("Admin panel is protected. Please register the first admin via the web UI.");
        }

        getLogger().info("RenteNo v" + getDescription().getVersion() + " has been enabled!");
    }

    @Override
    public void onDisable() {
        // 停止Web服务器
        if (webServer != null) {
            // Null checks cover an onEnable that ended before these fields were set. The web
            // server is stopped before saveAll writes the data.
            webServer.stop();
            getLogger().info("Web server stopped.");
        }

        // 保存所有数据
        if (dataManager != null) {
            dataManager.saveAll();
        }

        getLogger().info("RenteNo v" + getDescription().getVersion() + " has been disabled!");
    }

    /**
     * 同步插件白名单到Minecraft服务器原生白名单。
     */
    private void syncWhitelist() {
        // 先清空服务器原生白名单，再重新应用，确保与插件白名单完全一致
        whitelistManager.clearServerWhitelist();
        whitelistManager.applyToServer();
        getLogger().info("Whitelist synchronization tasks queued — will be applied on next server tick.");
    }

    /**
     * 获取插件实例
     *
     * @return 插件实例
     */
    public static RenteNo getInstance() {
        return instance;
    }

    /**
     * 获取插件配置
     *
     * @return 插件配置
     */
    public PluginConfig getPluginConfig() {
        return config;
    }

    /**
     * 重新加载插件配置文件（config.yml）。
     * 由 /renteno reload 命令调用，使配置更改无需重启插件即可生效。
     */
    public void reloadPluginConfig() {
        // Only a new PluginConfig is created; the web server keeps the host and port it was built
        // with. RenteNoCommand calls reloadConfig just before this.
        this.config = new PluginConfig(this);
        getLogger().info("Configuration reloaded. If host or port was changed, restart the server for the web server to use the new values.");
    }

    @Override
    public FileConfiguration getConfig() {
        // Plain delegation to JavaPlugin, returning Bukkit's cached config.yml contents rather
        // than the PluginConfig wrapper.
        return super.getConfig();
    }

    /**
     * 获取数据管理器
     *
     * @return 数据管理器
     */
    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * 获取白名单管理器
     *
     * @return 白名单管理器
     */
    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    /**
     * 获取黑名单管理器
     *
     * @return 黑名单管理器
     */
    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    /**
     * 获取申请管理器
     *
     * @return 申请管理器
     */
    public ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    /**
     * 获取操作日志管理器
     *
     * @return 操作日志管理器
     */
    public OperationsLog getOperationsLog() {
        return operationsLog;
    }

    /**
     * 获取Web服务器
     *
     * @return Web服务器
     */
    public WebServer getWebServer() {
        return webServer;
    }

    /**
     * 获取管理员管理器
     *
     * @return AdminManager实例，Web服务器未创建时返回null
     */
    public AdminManager getAdminManager() {
        // Null until onEnable has built the web server; after that the AdminManager is the one
        // owned by the web server's AuthManager.
        if (webServer == null) return null;
        return webServer.getAuthManager().getAdminManager();
    }
}
