/*
 * Manages the admin accounts stored in DataManager. Adding or removing one writes a server log
 * line and an OperationLog entry, while validateCredentials compares a password against the stored
 * hash through AuthManager. Every lookup scans the admin list and matches usernames ignoring case.
 */
package com.renteno.manager;

import com.renteno.RenteNo;
import com.renteno.auth.AuthManager;
import com.renteno.data.AdminEntry;
import com.renteno.data.DataManager;
import com.renteno.data.OperationLog;

import java.util.List;
import java.util.Optional;

/**
 * 管理员账户管理器
 */
public class AdminManager {

    private final RenteNo plugin;
    private final DataManager dataManager;
    private final AuthManager authManager;

    public AdminManager(RenteNo plugin, DataManager dataManager, AuthManager authManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.authManager = authManager;
    }

    /**
     * @return 该管理员已存在时返回false
     */
    public boolean addAdmin(String username, String hashedPassword, String contact, String addedBy) {
        // The existence check ignores case, so with "Steve" stored, adding "steve" returns false
        // and stores nothing.
        if (getAdmin(username).isPresent()) {
            return false;
        }
        dataManager.addAdmin(new AdminEntry(username, hashedPassword, contact, addedBy));
        plugin.getLogger().info("[RenteNo] " + addedBy + " added admin " + username);
        dataManager.addLog(new OperationLog("ADMIN_ADD", addedBy, username, "Admin account added"));
        return true;
    }

    public boolean removeAdmin(String username, String removedBy) {
        // DataManager decides whether anything was removed; on false nothing is logged.
        if (!dataManager.removeAdmin(username)) {
            return false;
        }
        plugin.getLogger().info("[RenteNo] " + removedBy + " removed admin " + username);
        dataManager.addLog(new OperationLog("ADMIN_REMOVE", removedBy, username, "Admin account removed"));
        return true;
    }

    public boolean validateCredentials(String username, String password) {
        // An unknown username gives false without calling checkPassword; otherwise the result is
        // AuthManager's comparison of the plain password with the stored hash.
        return getAdmin(username)
                .map(admin -> authManager.checkPassword(password, admin.getHashedPassword()))
                .orElse(false);
    }

    public Optional<AdminEntry> getAdmin(String username) {
        return dataManager.getAdmins().stream()
                .filter(a -> a.getUsername().equalsIgnoreCase(username))
                .findFirst();
    }

    public List<AdminEntry> getAdmins() {
        return dataManager.getAdmins();
    }
}
