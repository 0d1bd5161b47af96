/*
 * Login session binding a token to a username; createdAt is fixed, while lastAccess starts equal
 * to it and changes only through setLastAccess.
 */
package com.renteno.data;

/**
 * 登录会话
 */
public class Session {

    private final String token;
    private final String username;
    private final long createdAt;
    private long lastAccess;

    public Session(String token, String username, long createdAt) {
        this.token = token;
        this.username = username;
        this.createdAt = createdAt;
        this.lastAccess = createdAt;
    }

    public String getToken() { return token; }
    public String getUsername() { return username; }
    public long getCreatedAt() { return createdAt; }

    public void setLastAccess(long lastAccess) { this.lastAccess = lastAccess; }
}
