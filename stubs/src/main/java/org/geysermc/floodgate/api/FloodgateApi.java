/*
 * Stand-in for Floodgate's API: it says which players joined as Bedrock players (the console's
 * "bedrock").
 */
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Floodgate, as the plug-in asks it. */
public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID id) {
        Player player = Bukkit.getPlayer(id);
        return player != null && player.bedrock;
    }
}
