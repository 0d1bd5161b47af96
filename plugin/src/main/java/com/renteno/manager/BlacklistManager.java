/*
 * Keeps the blacklist in DataManager and writes a server log line and an OperationLog entry for
 * each change. Adding a player who is still whitelisted first removes them through
 * WhitelistManager, passing the same operator, before the blacklist entry is stored.
 */
package com.renteno.manager;

import com.renteno.RenteNo;
import com.renteno.data.BlacklistEntry;
import com.renteno.data.DataManager;
import com.renteno.data.OperationLog;

import java.util.List;

/**
 * 黑名单管理器
 */
public class BlacklistManager {

    private final RenteNo plugin;
    private final DataManager dataManager;

    public BlacklistManager(RenteNo plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * 加入黑名单；若该玩家在白名单中，则通过WhitelistManager移出，使服务器白名单同步更新。
     */
    public boolean addToBlacklist(String playerName, String uuid, String addedBy, String reason) {
        if (dataManager.isWhitelisted(playerName)) {
            plugin.getWhitelistManager().removeFromWhitelist(playerName, addedBy);
        }
        // The entry is stored on every call, and the method returns true each time.
        dataManager.addBlacklist(playerName, uuid, addedBy, reason);

        plugin.getLogger().info("[RenteNo] " + addedBy + " added " + playerName + " to blacklist");
        dataManager.addLog(new OperationLog("BLACKLIST_ADD", addedBy, playerName, "Reason: " + reason));
        return true;
    }

    /**
     * @return 该玩家原本是否在黑名单中
     */
    public boolean removeFromBlacklist(String playerName, String removedBy) {
        // A false from DataManager skips both log writes.
        if (!dataManager.removeBlacklist(playerName)) {
            return false;
        }
        plugin.getLogger().info("[RenteNo] " + removedBy + " removed " + playerName + " from blacklist");
        dataManager.addLog(new OperationLog("BLACKLIST_REMOVE", removedBy, playerName, "Removed from blacklist"));
        return true;
    }

    public List<BlacklistEntry> getBlacklist() {
        return dataManager.getBlacklist();
    }
}
