// RenteNo's stand-in for the Paper server API.
package org.bukkit;

import java.util.*;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.console; }
    public static boolean hasWhitelist() { return server.whitelistOn; }
    public static Set<OfflinePlayer> getWhitelistedPlayers() { return server.whitelist; }
    /**
     * Does nothing here, unlike Bukkit, which rereads the whitelist file.
     */
    public static void reloadWhitelist() {}
    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase()); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer p = getPlayerExact(name);
        // Unknown names always get the offline-mode UUID here, with no profile lookup.
        return p != null ? p : new OfflinePlayer(name, Server.offlineId(name));
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (OfflinePlayer p : server.players.values()) if (id.equals(p.getUniqueId())) return p;
        return new OfflinePlayer(null, id);
    }
}
