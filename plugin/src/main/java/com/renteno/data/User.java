/*
 * Immutable pair of a username and its stored password hash, read back through the two getters.
 */
package com.renteno.data;

/**
 * 普通用户账户（密码为BCrypt哈希）
 */
public class User {

    private final String username;
    private final String hashedPassword;

    public User(String username, String hashedPassword) {
        this.username = username;
        this.hashedPassword = hashedPassword;
    }

    public String getUsername() { return username; }
    public String getHashedPassword() { return hashedPassword; }
}
