/*
 * Handles /renteno for senders with renteno.admin. With no arguments it prints the web address and
 * a help list. Otherwise it reloads the configuration, prints counts from DataManager, pushes the
 * plugin whitelist to the server, or prints a browser URL for the panel. Every path returns true,
 * and tab completion covers only the four sub-command names.
 */
package com.renteno.commands;

import com.renteno.RenteNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * 管理员命令处理器
 * 处理 /renteno 命令及其子命令
 */
public class RenteNoCommand implements CommandExecutor, TabCompleter {

    private final RenteNo plugin;

    public RenteNoCommand(RenteNo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both /renteno and /renteno-admin require the same renteno.admin permission.
        if (!sender.hasPermission("renteno.admin")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§6========== RenteNo ==========");
            sender.sendMessage("§fWeb Interface: §ahttp://" + plugin.getPluginConfig().getHost()
                    + ":" + plugin.getPluginConfig().getPort());
            sender.sendMessage("§fCommands:");
            sender.sendMessage("  §e/renteno reload  §7- Reload configuration");
            sender.sendMessage("  §e/renteno status  §7- Show plugin status");
            sender.sendMessage("  §e/renteno sync    §7- Sync whitelist to server");
            sender.sendMessage("  §e/renteno admin   §7- Open admin panel URL");
            sender.sendMessage("§6==============================");
            return true;
        }

        // Sub-command names are matched after lowercasing, so "RELOAD" works too.
        switch (args[0].toLowerCase()) {
            case "reload":
                // reloadConfig re-reads config.yml into Bukkit's cached configuration before the
                // plugin's PluginConfig is rebuilt. The running web server still keeps its old
                // host and port.
                plugin.reloadConfig();
                plugin.reloadPluginConfig();  // 同步刷新内部配置变量
                sender.sendMessage("§a[RenteNo] Configuration reloaded!");
                break;

            case "status":
                sender.sendMessage("§6========== RenteNo Status ==========");
                sender.sendMessage("§fWeb Server: §aRunning on http://" + plugin.getPluginConfig().getHost()
                        + ":" + plugin.getPluginConfig().getPort());
                sender.sendMessage("§fWhitelist: §f" + plugin.getDataManager().getWhitelist().size() + " players");
                sender.sendMessage("§fBlacklist: §f" + plugin.getDataManager().getBlacklist().size() + " players");
                // The first figure counts every application, and the bracketed one only the
                // pending ones.
                sender.sendMessage("§fApplications: §f" + plugin.getDataManager().getApplications().size()
                        + " total (" + plugin.getDataManager().getPendingApplications().size() + " pending)");
                sender.sendMessage("§fOperations Log: §f" + plugin.getDataManager().getLogs().size() + " entries");
                sender.sendMessage("§6====================================");
                break;

            case "sync":
                // Unlike the startup sync in RenteNo, this does not call clearServerWhitelist
                // first.
                plugin.getWhitelistManager().applyToServer();
                sender.sendMessage("§a[RenteNo] Whitelist synchronized with server!");
                break;

            case "admin":
                String host = plugin.getPluginConfig().getHost();
                int port = plugin.getPluginConfig().getPort();
                String url = "http://" + host + ":" + port;
                if ("0.0.0.0".equals(host)) {
                    url = "http://localhost:" + port;
                }
                sender.sendMessage("§6[RenteNo] Admin panel: §a" + url);
                break;

            default:
                sender.sendMessage("§cUnknown sub-command. Use /renteno for help.");
                break;
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (String cmd : new String[]{"reload", "status", "sync", "admin"}) {
                // Case-insensitive prefix match: "s" offers status and sync.
                if (cmd.startsWith(args[0].toLowerCase())) {
                    completions.add(cmd);
                }
            }
            return completions;
        }
        return Collections.emptyList();
    }
}
