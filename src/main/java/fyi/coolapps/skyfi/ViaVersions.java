/*
 * Reads the protocol number of each player's client from ViaVersion, by reflection as Bedrock
 * reads Geyser and Floodgate, since ViaVersion is not a dependency. Each answer is kept per player
 * until reset, which load and onServerLoad call so that the numbers are read again.
 */
package fyi.coolapps.skyfi;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Minecraft protocol each player joined with, as ViaVersion reports it.
 */
final class ViaVersions {

    /** Per player, the protocol read, negative when it could not be told. */
    private final Map<UUID, Integer> protocols = new ConcurrentHashMap<>();

    /** The player's protocol number, or a negative one when ViaVersion is absent or gives no answer. */
    int protocol(UUID player) {
        return protocols.computeIfAbsent(player, ViaVersions::ask);
    }

    /** Forgets every number read, so each is asked again. */
    void reset() {
        protocols.clear();
    }

    private static int ask(UUID player) {
        try {
            Method getApi = Class.forName("com.viaversion.viaversion.api.Via").getMethod("getAPI");
            Object api = getApi.invoke(null);
            // The method is looked up on the declared API type, which is public, rather than on
            // the class of whatever object implements it.
            Object version = getApi.getReturnType().getMethod("getPlayerVersion", UUID.class).invoke(api, player);
            return version instanceof Number ? ((Number) version).intValue() : -1;
        } catch (Throwable notInstalled) {
            return -1;
        }
    }
}
