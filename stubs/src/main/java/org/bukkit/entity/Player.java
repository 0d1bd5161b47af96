// RenteNo's stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    public Player(String name, UUID uuid) {
        super(name, uuid);
    }

    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage("[to " + getName() + "] " + message);
    }

    /**
     * Always false here, even for operators, unlike Bukkit.
     */
    public boolean hasPermission(String permission) { return false; }
}
