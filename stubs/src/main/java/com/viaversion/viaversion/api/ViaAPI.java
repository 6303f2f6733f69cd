/*
 * Stand-in for ViaVersion's API: the protocol number of a player's client.
 */
package com.viaversion.viaversion.api;

import java.util.UUID;

/** What ViaVersion knows of players. */
public interface ViaAPI {

    int getPlayerVersion(UUID player);
}
