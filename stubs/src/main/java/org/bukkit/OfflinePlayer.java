// RenteNo's stand-in for the Paper server API.
package org.bukkit;

import java.util.*;

public class OfflinePlayer {
    private final String name;
    private final UUID uuid;

    public OfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }

    public void setWhitelisted(boolean on) {
        if (on) Bukkit.server.whitelist.add(this);
        else Bukkit.server.whitelist.remove(this);
    }

    // Equal by UUID, so the server's whitelist holds each player once.
    public boolean equals(Object o) { return o instanceof OfflinePlayer p && Objects.equals(uuid, p.uuid); }
    public int hashCode() { return Objects.hashCode(uuid); }
}
