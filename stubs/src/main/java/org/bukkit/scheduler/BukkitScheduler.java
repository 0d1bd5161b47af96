// RenteNo's stand-in for the Paper server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTask(JavaPlugin plugin, Runnable task);
}
