// RenteNo's stand-in for the Paper server API.
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.PrintStream;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    final Set<OfflinePlayer> whitelist = new CopyOnWriteArraySet<>();
    final Map<String, Player> players = new ConcurrentHashMap<>(); // logged in: online and cached
    final ConsoleCommandSender console;
    final BukkitScheduler scheduler;
    volatile boolean whitelistOn;
    volatile JavaPlugin plugin;
    volatile PluginManager pluginManager = new PluginManager();

    Server(PrintStream out, BukkitScheduler scheduler) {
        this.console = new ConsoleCommandSender(out);
        this.scheduler = scheduler;
    }

    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)); }

    public PluginManager getPluginManager() { return pluginManager; }

    // Runs inline: a command of the plug-in or the built-in whitelist; false when unknown.
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] a = line.trim().split(" +"), args = Arrays.copyOfRange(a, 1, a.length);
        JavaPlugin pl = plugin;
        PluginCommand cmd = pl == null ? null : pl.getCommand(a[0]);
        if (cmd != null) {
            cmd.execute(sender, a[0], args);
            return true;
        }
        // Handles only on, off, add, remove and list, all kept in memory; vanilla also has reload
        // and stores the list in whitelist.json.
        if (!a[0].equals("whitelist") || args.length == 0 || args.length > 2) return false;
        switch (args[0] + args.length) {
            case "on1", "off1" -> whitelistOn = args[0].equals("on");
            case "add2" -> Bukkit.getOfflinePlayer(args[1]).setWhitelisted(true);
            case "remove2" -> whitelist.removeIf(p -> args[1].equalsIgnoreCase(p.getName()));
            case "list1" -> sender.sendMessage("whitelist: " + whitelist.stream().map(OfflinePlayer::getName).toList());
            default -> { return false; }
        }
        if (!args[0].equals("list")) sender.sendMessage("whitelist " + String.join(" ", args) + ": done");
        return true;
    }
}
