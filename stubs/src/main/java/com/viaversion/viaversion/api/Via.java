/*
 * Stand-in for ViaVersion's entry point: present when the server was started with --viaversion,
 * and otherwise throwing, as for a plug-in that is not there.
 */
package com.viaversion.viaversion.api;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** ViaVersion, as the plug-in asks it. */
public final class Via {

    private Via() {
    }

    /** The API, whose answer is the protocol that the console gave a player (-1 when none). */
    public static ViaAPI getAPI() {
        if (Bukkit.getPluginManager().getPlugin("ViaVersion") == null) {
            throw new IllegalArgumentException("ViaVersion is not loaded");
        }
        return id -> {
            Player player = Bukkit.getPlayer(id);
            return player == null ? -1 : player.protocol;
        };
    }
}
