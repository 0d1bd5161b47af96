// RenteNo's stand-in for the Paper server API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final Player player;
    private Result result;

    public PlayerLoginEvent(Player player, Result result) {
        this.player = player;
        this.result = result;
    }

    public Player getPlayer() { return player; }
    public Result getResult() { return result; }
    /**
     * Only the result changes; no kick message exists.
     */
    public void allow() { result = Result.ALLOWED; }
}
