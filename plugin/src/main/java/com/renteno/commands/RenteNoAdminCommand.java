/*
 * Handles /renteno-admin, letting a sender with renteno.admin add or remove players on the
 * plugin's whitelist and blacklist by name, or print counts from DataManager. Each change goes
 * through WhitelistManager or BlacklistManager with the sender's name as the actor. UUIDs for
 * additions come from the server's player cache. Tab completion offers only the sub-command names.
 */
package com.renteno.commands;

import com.renteno.RenteNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * 管理员命令处理器
 * 处理 /renteno-admin 命令及其子命令
 * 用于快速管理白名单/黑名单
 */
public class RenteNoAdminCommand implements CommandExecutor, TabCompleter {

    private final RenteNo plugin;

    public RenteNoAdminCommand(RenteNo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument parsing, so a sender without it never sees
        // usage text.
        if (!sender.hasPermission("renteno.admin")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /renteno-admin <addwl|removewl|addbl|removebl|status> [player] [reason]");
            return true;
        }

        // Console senders have a name too, so every change is recorded with an actor.
        String actor = sender.getName();
        // Lowercasing makes sub-commands case-insensitive, so "AddWL" matches addwl; the player
        // name keeps its case.
        switch (args[0].toLowerCase()) {
            case "addwl":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /renteno-admin addwl <player>");
                    return true;
                }
                // Empty when the name is not in the server cache; the manager call is still made
                // with that empty UUID.
                String addWlUuid = getPlayerUuid(args[1]);
                // The fixed "" and null arguments are passed for every addition from this command,
                // and the reply depends only on the boolean result.
                boolean addWl = plugin.getWhitelistManager()
                        .addToWhitelist(args[1], addWlUuid, "", null, actor);
                sender.sendMessage(addWl
                        ? "§aAdded §f" + args[1] + " §ato whitelist."
                        : "§cFailed to add to whitelist.");
                break;

            case "removewl":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /renteno-admin removewl <player>");
                    return true;
                }
                // Removal passes only the name, so no UUID lookup is done.
                boolean rmWl = plugin.getWhitelistManager().removeFromWhitelist(args[1], actor);
                sender.sendMessage(rmWl
                        ? "§aRemoved §f" + args[1] + " §afrom whitelist."
                        : "§cFailed to remove from whitelist.");
                break;

            case "addbl":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /renteno-admin addbl <player> [reason]");
                    return true;
                }
                // Every word after the name becomes the reason, so "addbl Steve griefing spawn"
                // gives "griefing spawn"; with no extra words the reason is empty.
                String reason = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : "";
                String addBlUuid = getPlayerUuid(args[1]);
                boolean addBl = plugin.getBlacklistManager()
                        .addToBlacklist(args[1], addBlUuid, actor, reason);
                sender.sendMessage(addBl
                        ? "§aAdded §f" + args[1] + " §ato blacklist."
                        : "§cFailed to add to blacklist.");
                break;

            case "removebl":
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /renteno-admin removebl <player>");
                    return true;
                }
                boolean rmBl = plugin.getBlacklistManager().removeFromBlacklist(args[1], actor);
                sender.sendMessage(rmBl
                        ? "§aRemoved §f" + args[1] + " §afrom blacklist."
                        : "§cFailed to remove from blacklist.");
                break;

            case "status":
                sender.sendMessage("§6========== RenteNo Admin Status ==========");
                // Host and port come from the current config, and "Running" is printed without
                // querying the web server.
                sender.sendMessage("§fWeb Server: §aRunning on http://" + plugin.getPluginConfig().getHost()
                        + ":" + plugin.getPluginConfig().getPort());
                sender.sendMessage("§fWhitelist: §f" + plugin.getDataManager().getWhitelist().size() + " players");
                sender.sendMessage("§fBlacklist: §f" + plugin.getDataManager().getBlacklist().size() + " players");
                sender.sendMessage("§fPending Applications: §f" 
                        + plugin.getDataManager().getPendingApplications().size());
                sender.sendMessage("§fTotal Operations: §f" + plugin.getDataManager().getLogs().size());
                sender.sendMessage("§6==========================================");
                break;

            default:
                sender.sendMessage("§cUnknown sub-command. Available: addwl, removewl, addbl, removebl, status");
                break;
        }

        // Always returning true stops Bukkit from adding the plugin.yml usage message to the
        // replies sent above.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (String cmd : new String[]{"addwl", "removewl", "addbl", "removebl", "status"}) {
                // Prefix match on the lowercased input: "AD" offers addwl and addbl, and an empty
                // argument offers all five.
                if (cmd.startsWith(args[0].toLowerCase())) {
                    completions.add(cmd);
                }
            }
            return completions;
        }
        // No completions are offered for player names or reasons.
        return Collections.emptyList();
    }

    /**
     * 通过玩家名查询 UUID，查询不到时返回空字符串
     */
    public static String getPlayerUuid(String playerName) {
        // getOfflinePlayerIfCached looks only at players the server already knows and returns null
        // otherwise, so no network lookup happens here.
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(playerName);
        if (op != null && op.getUniqueId() != null) {
            return op.getUniqueId().toString();
        }
        return "";
    }
}
