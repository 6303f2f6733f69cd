/*
 * Stand-in for the server's game packet listener of a player: it holds the network connection.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** A player's game connection. */
public class ServerGamePacketListenerImpl {

    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }
}
