/*
 * Stand-in for the Bukkit API's PlayerChangedWorldEvent.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
