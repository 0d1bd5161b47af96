/*
 * Keeps the plugin's stored whitelist and the server's own whitelist in step, in both directions.
 * Adds and removes go to the data manager first, then applyToServer pushes the stored list onto
 * the server. syncFromServer instead copies the server's list into storage. Every step that
 * touches server whitelist state runs as a task on the server's main thread through the Bukkit
 * scheduler. Only syncFromServer waits for its task to finish.
 */
package com.renteno.manager;

import com.renteno.RenteNo;
import com.renteno.data.DataManager;
import com.renteno.data.OperationLog;
import com.renteno.data.WhitelistEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class WhitelistManager {
    
    private final RenteNo plugin;
    private final DataManager dataManager;
    
    public WhitelistManager(RenteNo plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }
    
    /**
     * Returns false without storing anything when the name is blacklisted; otherwise stores the
     * entry, pushes it to the server, writes a log line and an operation log, and returns true.
     */
    public boolean addToWhitelist(String playerName, String uuid, String contact, String contactType, String addedBy) {
        if (dataManager.isBlacklisted(playerName)) {
            return false;
        }
        
        dataManager.addWhitelist(playerName, uuid, contact, contactType, addedBy);
        applyToServer();
        
        plugin.getLogger().info("[RenteNo] " + addedBy + " added " + playerName + " to whitelist via web interface");
        dataManager.addLog(new OperationLog("WHITELIST_ADD", addedBy, playerName, "Added via web interface"));
        
        if (plugin.getPluginConfig().isNotifyOnAdd()) {
            // The lookup and message run in a main-thread task, and only a player online under
            // exactly this name gets it.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player player = Bukkit.getPlayerExact(playerName);
                if (player != null) {
                    player.sendMessage("§a[RenteNo] You have been added to the whitelist!");
                }
            });
        }
        
        return true;
    }
    
    /**
     * Always returns true, whether or not the name was stored.
     */
    public boolean removeFromWhitelist(String playerName, String removedBy) {
        dataManager.removeWhitelist(playerName);
        applyToServer();
        
        plugin.getLogger().info("[RenteNo] " + removedBy + " removed " + playerName + " from whitelist via web interface");
        dataManager.addLog(new OperationLog("WHITELIST_REMOVE", removedBy, playerName, "Removed via web interface"));
        
        return true;
    }
    
    public List<WhitelistEntry> getWhitelist() {
        return dataManager.getWhitelist();
    }
    
    public boolean isWhitelisted(String playerName) {
        return dataManager.isWhitelisted(playerName);
    }
    
    /**
     * Does nothing unless auto-sync is enabled in the config. Inside the task, it also does
     * nothing while the server whitelist is switched off.
     */
    public void applyToServer() {
        if (!plugin.getPluginConfig().isAutoSync()) {
            return;
        }
        
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!Bukkit.hasWhitelist()) {
                return;
            }
            // Build a snapshot of what is currently on the server
            Set<OfflinePlayer> currentPlayers = new HashSet<>(Bukkit.getWhitelistedPlayers());
            // Lowercased names and UUIDs of the snapshot let each stored entry be matched either
            // way in constant time.
            Set<String> currentNamesLower = new HashSet<>();
            Set<UUID> currentUuids = new HashSet<>();
            Map<UUID, OfflinePlayer> uuidToPlayer = new HashMap<>();
            for (OfflinePlayer op : currentPlayers) {
                if (op.getName() != null) {
                    currentNamesLower.add(op.getName().toLowerCase());
                }
                if (op.getUniqueId() != null) {
                    currentUuids.add(op.getUniqueId());
                    uuidToPlayer.put(op.getUniqueId(), op);
                }
            }

            // Add missing plugin whitelist entries
            for (WhitelistEntry entry : dataManager.getWhitelist()) {
                String name = entry.getPlayerName();
                String uuidStr = entry.getUuid();
                // Entries with an empty name are never added. The removal pass below can still
                // keep a server player because of such an entry's UUID.
                if (name.isEmpty()) {
                    continue;
                }
                boolean alreadyWhitelisted = false;
                // Check by name (case-insensitive)
                if (currentNamesLower.contains(name.toLowerCase())) {
                    alreadyWhitelisted = true;
                }
                // Also check by UUID if valid
                if (!alreadyWhitelisted && uuidStr != null && !uuidStr.isEmpty()) {
                    try {
                        // A stored UUID that does not parse only disables the UUID match; the
                        // entry is then judged by name alone.
                        UUID uuid = UUID.fromString(uuidStr);
                        if (currentUuids.contains(uuid)) {
                            alreadyWhitelisted = true;
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
                if (!alreadyWhitelisted) {
                    OfflinePlayer offlinePlayer;
                    // The UUID is preferred for building the player, and the name is used only
                    // when the UUID is missing or unparsable.
                    if (uuidStr != null && !uuidStr.isEmpty()) {
                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                        } catch (IllegalArgumentException e) {
                            offlinePlayer = Bukkit.getOfflinePlayer(name);
                        }
                    } else {
                        offlinePlayer = Bukkit.getOfflinePlayer(name);
                    }
                    offlinePlayer.setWhitelisted(true);
                }
            }

            // Remove server whitelist players that are no longer in plugin whitelist
            // Iterate over the snapshot copy to safely remove players
            for (OfflinePlayer current : currentPlayers) {
                boolean stillWanted = false;
                // Check by UUID first
                if (current.getUniqueId() != null) {
                    // The stored list is fetched again for each server player, so the work grows
                    // with the server count times the stored count.
                    for (WhitelistEntry entry : dataManager.getWhitelist()) {
                        String entryUuid = entry.getUuid();
                        if (entryUuid != null && !entryUuid.isEmpty()) {
                            try {
                                if (current.getUniqueId().equals(UUID.fromString(entryUuid))) {
                                    stillWanted = true;
                                    break;
                                }
                            } catch (IllegalArgumentException e) {
                                // Invalid UUID, skip
                            }
                        }
                    }
                }
                // Also check by name as fallback (case-insensitive)
                if (!stillWanted && current.getName() != null) {
                    for (WhitelistEntry entry : dataManager.getWhitelist()) {
                        if (entry.getPlayerName().equalsIgnoreCase(current.getName())) {
                            stillWanted = true;
                            break;
                        }
                    }
                }
                if (!stillWanted) {
                    current.setWhitelisted(false);
                }
            }
        });
    }
    
    /**
     * Empties only the server whitelist, not the plugin's stored entries, and it does not check
     * the auto-sync setting.
     */
    public void clearServerWhitelist() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (OfflinePlayer op : Bukkit.getWhitelistedPlayers()) {
                // A player with no known name cannot be named in the command
                if (op.getName() == null) {
                    op.setWhitelisted(false);
                    continue;
                }
                // Named players are removed through the console whitelist command. The reload
                // afterwards makes the server read its whitelist state again.
                plugin.getServer().dispatchCommand(Bukkit.getConsoleSender(), "whitelist remove " + op.getName());
            }
            Bukkit.reloadWhitelist();
        });
    }
    
    /**
     * Must not be called on the server main thread. The join below waits for a task that the
     * scheduler runs on that same thread.
     */
    public int syncFromServer() {
        List<String> serverNames = new ArrayList<>();
        // Built on the calling thread before the task runs. Entries added during the task are
        // therefore never candidates for removal.
        Set<String> currentPluginNames = new HashSet<>();
        for (WhitelistEntry e : dataManager.getWhitelist()) {
            currentPluginNames.add(e.getPlayerName().toLowerCase());
        }
        
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // With the server whitelist off, storage is left untouched and the method returns
                // 0.
                if (!Bukkit.hasWhitelist()) {
                    future.complete(null);
                    return;
                }
                
                // Get all whitelisted players
                for (OfflinePlayer op : Bukkit.getWhitelistedPlayers()) {
                    if (op.getName() == null) continue;
                    serverNames.add(op.getName());
                    
                    // Check if already exists
                    boolean alreadyExists = false;
                    for (WhitelistEntry e : dataManager.getWhitelist()) {
                        if (e.getPlayerName().equalsIgnoreCase(op.getName())) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    
                    if (!alreadyExists) {
                        String uuidStr = op.getUniqueId() != null ? op.getUniqueId().toString() : "";
                        // New entries get an empty contact, no contact type, and "Server Sync" as
                        // the adder.
                        dataManager.addWhitelist(op.getName(), uuidStr, "", null, "Server Sync");
                    }
                }
                
                // Remove entries that are no longer on server whitelist
                for (String existing : currentPluginNames) {
                    boolean stillOnServer = false;
                    for (String sn : serverNames) {
                        if (sn.equalsIgnoreCase(existing)) {
                            stillOnServer = true;
                            break;
                        }
                    }
                    if (!stillOnServer) {
                        dataManager.removeWhitelist(existing);
                    }
                }
            } finally {
                // Completing in finally means an exception in the task never leaves the join
                // waiting forever. The join then returns, and the result counts only the names
                // collected before the exception.
                future.complete(null);
            }
        });
        
        future.join();
        // The join makes the task's writes to serverNames visible here. The result counts named
        // server players, not how many entries were added or removed.
        return serverNames.size();
    }
}
