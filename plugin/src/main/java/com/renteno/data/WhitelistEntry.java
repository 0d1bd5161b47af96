/*
 * Immutable whitelist record with player name, UUID, contact details, operator and an addedAt time
 * stamped at construction. The UUID is kept as a string; the tests parse it back with
 * UUID.fromString.
 */
package com.renteno.data;

/**
 * 白名单条目
 */
public class WhitelistEntry {

    private final String playerName;
    private final String uuid;
    private final String contact;
    private final String contactType;
    private final String addedBy;
    private final long addedAt;

    public WhitelistEntry(String playerName, String uuid, String contact, String contactType, String addedBy) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.contact = contact;
        this.contactType = contactType;
        this.addedBy = addedBy;
        this.addedAt = System.currentTimeMillis();
    }

    public String getPlayerName() { return playerName; }
    public String getUuid() { return uuid; }
}
