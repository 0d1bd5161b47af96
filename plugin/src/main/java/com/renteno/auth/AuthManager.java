/*
 * Handles accounts and sessions for the web panel: BCrypt hashing and checking, validation for
 * user and admin registration, login that issues random UUID session tokens, and session lookup
 * and removal. Regular users and sessions live in the plugin's DataManager, while admin accounts
 * go through an AdminManager that this class creates and owns. Login tries three sources in order:
 * the plain credentials in config.yml, then registered admins, then regular users. The plugin's
 * DataManager must already exist when this is constructed.
 */
package com.renteno.auth;

import com.renteno.RenteNo;
import com.renteno.data.DataManager;
import com.renteno.data.Session;
import com.renteno.data.User;
import com.renteno.libs.springsecurity.crypto.bcrypt.BCryptPasswordEncoder;
import com.renteno.manager.AdminManager;

import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nullable;

/**
 * 认证管理器
 * 处理用户的注册、登录、会话认证以及管理员账户管理。
 */
public class AuthManager {

    private final RenteNo plugin;
    private final DataManager dataManager;
    private final AdminManager adminManager;

    /**
     * Field initialisers such as passwordEncoder run before this body no matter where they are
     * written. AdminManager receives this object while the adminManager field is still unset.
     */
    public AuthManager(RenteNo plugin) {
        this.plugin = plugin;
        this.dataManager = plugin.getDataManager();
        this.adminManager = new AdminManager(plugin, dataManager, this);
    }

    /**
     * One encoder is reused for every hash and check. BCrypt embeds a random salt, so hashing the
     * same password twice gives different strings.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * 对密码进行BCrypt哈希
     */
    public String hashPassword(String password) {
        return passwordEncoder.encode(password);
    }

    /**
     * 验证密码与BCrypt哈希是否匹配
     */
    public boolean checkPassword(String password, String hashedPassword) {
        if (password == null || hashedPassword == null) return false;
        try {
            return passwordEncoder.matches(password, hashedPassword);
        } catch (Exception e) {
            // Any exception from matches, such as a stored value that is not a BCrypt hash, is
            // logged and treated as a mismatch, so login fails instead of throwing.
            plugin.getLogger().log(Level.WARNING, "BCrypt check failed", e);
            return false;
        }
    }

    /**
     * 注册新用户
     */
    public boolean registerUser(String username, String password) {
        if (username == null || password == null) return false;
        // The name is trimmed before every check and before storage, so " Steve " is stored as
        // "Steve"; the password is not trimmed.
        username = username.trim();
        // Accepts 3 to 16 characters after trimming: "ab" fails and "abc" passes.
        if (username.isEmpty() || username.length() < 3 || username.length() > 16) return false;
        // 用户名只允许字母、数字、下划线
        if (!username.matches("[a-zA-Z0-9_]+")) return false;

        // 检查用户名是否已存在
        if (dataManager.getUserByUsername(username) != null) return false;
        // 管理员用户名不可注册为普通用户（isAdmin按用户名判断）
        if (isAdmin(username)) return false;

        // 检查密码强度
        if (!isStrongPassword(password)) return false;

        String hashed = hashPassword(password);
        // Every rejection above returns false without a reason, and only the hash is stored.
        dataManager.addUser(username, hashed);
        return true;
    }

    /**
     * 注册管理员用户
     * @param username 用户名
     * @param password 明文密码
     * @param contact 联系方式（可为null）
     * @param addedBy 由谁添加
     * @return 成功时返回null，失败时返回错误码字符串
     */
    @Nullable
    public String registerAdmin(String username, String password, String contact, String addedBy) {
        // Errors come back as codes instead of false. Admin names may be up to 30 characters,
        // against 16 for regular users.
        if (username == null || password == null) return "username_and_password_required";
        username = username.trim();
        if (username.isEmpty() || username.length() < 3 || username.length() > 30) return "invalid_username";
        if (!username.matches("[a-zA-Z0-9_]+")) return "invalid_username";
        if (dataManager.getUserByUsername(username) != null) return "username_taken";
        if (!isStrongPassword(password)) return "weak_password";

        String hashed = hashPassword(password);
        boolean ok = adminManager.addAdmin(username, hashed, contact, addedBy);
        // Any false from addAdmin is reported as username_taken, whatever caused it.
        return ok ? null : "username_taken";
    }

    /**
     * 用户登录
     * 先检查config.yml中的admin凭据，再检查已注册的管理员账户，最后检查普通用户。
     *
     * @param username 用户名
     * @param password 密码
     * @return 会话token，认证失败返回null
     */
    public String login(String username, String password) {
        if (username == null || password == null) return null;
        // Only the username is trimmed; passwords are compared exactly as given.
        username = username.trim();

        // The config pair is used only when both values are non-empty, and it is compared in plain
        // text. Because it is checked first, it wins over a stored account with the same name.
        String configUser = plugin.getPluginConfig().getAdminUsername();
        String configPass = plugin.getPluginConfig().getAdminPassword();

        // 检查config.yml中明文配置的admin用户名/密码
        if (!configUser.isEmpty() && !configPass.isEmpty() &&
                username.equals(configUser) && password.equals(configPass)) {
            // Each successful branch stores a fresh random UUID token against the trimmed
            // username; existing sessions of that user are not removed here.
            String token = UUID.randomUUID().toString();
            dataManager.createSession(token, username);
            return token;
        }

        // 检查已注册的admin账户
        if (adminManager.validateCredentials(username, password)) {
            String token = UUID.randomUUID().toString();
            dataManager.createSession(token, username);
            return token;
        }

        // 检查普通用户（非admin）
        User user = dataManager.getUserByUsername(username);
        if (user != null && checkPassword(password, user.getHashedPassword())) {
            String token = UUID.randomUUID().toString();
            dataManager.createSession(token, username);
            return token;
        }

        // Null covers both an unknown name and a wrong password.
        return null;
    }

    /**
     * 检查用户名是否为admin用户
     */
    public boolean isAdmin(String username) {
        if (username == null) return false;
        String configUser = plugin.getPluginConfig().getAdminUsername();
        if (username.equals(configUser)) return true;
        // True for the config admin name or any name AdminManager has stored; registerUser relies
        // on this to keep admin names out of the user list.
        return adminManager.getAdmin(username).isPresent();
    }

    /**
     * 检查是否存在任何管理员账户（用于首次账户创建的引导）。
     * 配置中设置了管理员用户名或已存在管理员账户即视为存在。
     */
    public boolean hasStoredAdmins() {
        String configUser = plugin.getPluginConfig().getAdminUsername();
        // A configured name counts even without a password, so the first-admin registration is
        // skipped once admin.username is set.
        if (configUser != null && !configUser.isEmpty()) return true;
        return !dataManager.getAdmins().isEmpty();
    }

    /**
     * 验证会话token
     *
     * @param token 会话token
     * @return 会话信息，无效返回null
     */
    public Session validateSession(String token) {
        // Null and empty tokens are rejected without a lookup; otherwise the result is whatever
        // DataManager holds for the token.
        if (token == null || token.isEmpty()) return null;
        return dataManager.getSession(token);
    }

    /**
     * 退出登录（使会话失效）
     */
    public void logout(String token) {
        if (token != null) {
            dataManager.invalidateSession(token);
        }
    }

    /**
     * 使所有会话失效（所有用户都需要重新登录）
     */
    public void logoutAll() {
        dataManager.invalidateAllSessions();
    }

    /**
     * 检查用户是否已认证
     */
    public boolean isAuthenticated(String token) {
        return validateSession(token) != null;
    }

    /**
     * 获取当前认证用户的用户名
     */
    public String getCurrentUser(String token) {
        Session session = validateSession(token);
        return session != null ? session.getUsername() : null;
    }

    /**
     * 获取AdminManager实例
     */
    public AdminManager getAdminManager() {
        return adminManager;
    }

    /**
     * 检查密码强度（至少6位，包含字母和数字）
     */
    public static boolean isStrongPassword(String password) {
        // For example, "abc123" passes, while "abcdef", "123456" and any string under 6 characters
        // fail. Character.isLetter also accepts non-Latin letters.
        if (password == null || password.length() < 6) return false;
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (char c : password.toCharArray()) {
            if (Character.isLetter(c)) hasLetter = true;
            else if (Character.isDigit(c)) hasDigit = true;
        }
        return hasLetter && hasDigit;
    }
}
