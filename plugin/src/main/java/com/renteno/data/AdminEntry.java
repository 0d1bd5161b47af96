/*
 * Immutable admin account record whose addedAt is stamped at construction. Only the name and hash
 * have getters, but WebServer serializes the whole object with Gson and strips the hash member
 * before replying.
 */
package com.renteno.data;

/**
 * 管理员账户（密码为BCrypt哈希）
 */
public class AdminEntry {

    private final String username;
    private final String hashedPassword;
    private final String contact;
    private final String addedBy;
    private final long addedAt;

    public AdminEntry(String username, String hashedPassword, String contact, String addedBy) {
        this.username = username;
        this.hashedPassword = hashedPassword;
        this.contact = contact;
        this.addedBy = addedBy;
        this.addedAt = System.currentTimeMillis();
    }

    public String getUsername() { return username; }
    public String getHashedPassword() { return hashedPassword; }
}
