/*
 * Detects Bedrock-edition players: hook looks up the Geyser and Floodgate API singletons by
 * reflection, and is asks each one present about a player's UUID before falling back to a UUID
 * pattern. hook must run before is can get API answers; until then only the fallback applies.
 */
package fyi.coolapps.skyfi;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Recognises Bedrock players, reflectively, against whichever of Geyser and Floodgate the
 * server runs - neither is a dependency, so both may be absent.
 */
final class Bedrock {

    private Object geyser;
    private Object floodgate;
    private Method geyserIs;
    private Method floodgateIs;

    /** Finds whichever of the two APIs is present; a missing one stays null. */
    void hook() {
        // Clearing both first lets hook be called again without keeping an API found on an earlier
        // call.
        floodgate = null;
        geyser = null;
        try {
            Class<?> api = Class.forName("org.geysermc.geyser.api.GeyserApi");
            geyserIs = api.getMethod("isBedrockPlayer", UUID.class);
            geyser = api.getMethod("api").invoke(null);
        } catch (Throwable notInstalled) {
            geyser = null;
        }
        try {
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgateIs = api.getMethod("isFloodgatePlayer", UUID.class);
            floodgate = api.getMethod("getInstance").invoke(null);
        } catch (Throwable notInstalled) {
            floodgate = null;
        }
    }

    /**
     * True for a Bedrock player, as told by Geyser or Floodgate, or by a UUID whose most
     * significant bits are zero.
     */
    boolean is(Player player) {
        UUID id = player.getUniqueId();
        try {
            // A failing reflective call counts as no answer, so the next source is tried.
            if (geyser != null && Boolean.TRUE.equals(geyserIs.invoke(geyser, id))) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (floodgate != null && Boolean.TRUE.equals(floodgateIs.invoke(floodgate, id))) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // A UUID whose 64 upper bits are all zero counts as Bedrock even when both APIs said no or
        // are absent.
        return id.getMostSignificantBits() == 0L;
    }
}
