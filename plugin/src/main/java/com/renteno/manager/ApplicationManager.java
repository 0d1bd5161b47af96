/*
 * Moves each whitelist application from PENDING to APPROVED or REJECTED, storing changes through
 * DataManager and writing one operation log entry per successful step. Approval looks up the
 * player's UUID through RenteNoAdminCommand and records it on the application. It then asks the
 * plugin's WhitelistManager to add the player, and marks the application approved only after that
 * succeeds.
 */
package com.renteno.manager;

import com.renteno.RenteNo;
import com.renteno.commands.RenteNoAdminCommand;
import com.renteno.data.Application;
import com.renteno.data.DataManager;
import com.renteno.data.OperationLog;

import java.util.List;

/**
 * 白名单申请管理器
 * 提交、批准、拒绝；失败时返回错误码字符串，成功返回null（与AuthManager.registerAdmin相同）。
 */
public class ApplicationManager {

    private final RenteNo plugin;
    private final DataManager dataManager;

    public ApplicationManager(RenteNo plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    public String submit(String username, String contact, String contactType, String message) {
        // A null message skips the length check. The limit comes from plugin config and is tested
        // before the duplicate check, so an over-long second submission reports message_too_long.
        if (message != null && message.length() > plugin.getPluginConfig().getMaxMessageLength()) {
            return "message_too_long";
        }
        // Any stored application for the name blocks a new one, whatever its status, including a
        // rejected one.
        if (dataManager.getApplicationByUsername(username) != null) {
            return "already_applied";
        }
        dataManager.addApplication(new Application(username, contact, contactType, message));
        // The applicant is logged as both operator and target.
        dataManager.addLog(new OperationLog("APPLICATION_SUBMIT", username, username, "Whitelist application submitted"));
        return null;
    }

    /**
     * 批准：记录服务器缓存中的UUID，再加入白名单。白名单拒绝（如黑名单玩家）时申请保持待审核。
     */
    public String approve(String id, String reviewedBy) {
        Application app = dataManager.getApplication(id);
        if (app == null) return "not_found";
        if (app.getStatus() != Application.Status.PENDING) return "not_pending";

        String uuid = RenteNoAdminCommand.getPlayerUuid(app.getUsername());
        // The UUID is saved before the whitelist attempt, so it stays on the application even when
        // that attempt fails.
        dataManager.updateApplicationUuid(id, uuid);
        if (!plugin.getWhitelistManager().addToWhitelist(app.getUsername(), uuid, app.getContact(),
                app.getContactType(), reviewedBy)) {
            // Any false from addToWhitelist is reported with this one code.
            return "blacklisted";
        }
        dataManager.updateApplicationStatus(id, Application.Status.APPROVED, null, reviewedBy);
        dataManager.addLog(new OperationLog("APPLICATION_APPROVE", reviewedBy, app.getUsername(), "Application approved"));
        return null;
    }

    public String reject(String id, String reviewedBy, String reason) {
        Application app = dataManager.getApplication(id);
        if (app == null) return "not_found";
        // A second reject, or a reject after approval, gets not_pending.
        if (app.getStatus() != Application.Status.PENDING) return "not_pending";

        dataManager.updateApplicationStatus(id, Application.Status.REJECTED, reason, reviewedBy);
        dataManager.addLog(new OperationLog("APPLICATION_REJECT", reviewedBy, app.getUsername(), "Reason: " + reason));
        return null;
    }

    public List<Application> getApplications() {
        return dataManager.getApplications();
    }

    public Application getApplicationByUsername(String username) {
        return dataManager.getApplicationByUsername(username);
    }
}
