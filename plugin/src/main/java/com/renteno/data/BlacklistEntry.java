/*
 * Immutable blacklist record holding name, UUID, operator, reason and an addedAt time taken from
 * the clock at construction; only name and UUID have getters.
 */
package com.renteno.data;

/**
 * 黑名单条目
 */
public class BlacklistEntry {

    private final String playerName;
    private final String uuid;
    private final String addedBy;
    private final String reason;
    private final long addedAt;

    public BlacklistEntry(String playerName, String uuid, String addedBy, String reason) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.addedBy = addedBy;
        this.reason = reason;
        this.addedAt = System.currentTimeMillis();
    }

    public String getPlayerName() { return playerName; }
    public String getUuid() { return uuid; }
}
