/*
 * Stand-in for Geyser's API: it says which players joined as Bedrock players (the console's
 * "bedrock").
 */
package org.geysermc.geyser.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Geyser, as the plug-in asks it. */
public final class GeyserApi {

    private static final GeyserApi API = new GeyserApi();

    public static GeyserApi api() {
        return API;
    }

    public boolean isBedrockPlayer(UUID id) {
        Player player = Bukkit.getPlayer(id);
        return player != null && player.bedrock;
    }
}
