/*
 * Stand-in for the server's own player object, which a Bukkit player's getHandle gives: it holds
 * the player's game connection.
 */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The server's side of a player. */
public class ServerPlayer {

    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerGamePacketListenerImpl connection) {
        this.connection = connection;
    }
}
