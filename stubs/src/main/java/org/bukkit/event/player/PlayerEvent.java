/*
 * Stand-in for the Bukkit API's player events: each is about one player.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** An event about a player. */
public abstract class PlayerEvent {

    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
