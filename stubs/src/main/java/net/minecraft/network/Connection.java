/*
 * Stand-in for the server's network connection of a player: a Netty channel whose pipeline holds
 * this connection as the server's own handler, "packet_handler". Packets are written into the
 * channel, and what comes out of its far end is what the player's client gets: the last time
 * packet is kept, and a pack dropped is printed.
 */
package net.minecraft.network;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.bukkit.Server;

/** A player's connection. */
public class Connection extends ChannelDuplexHandler {

    private final String player;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    /** The last time packet the client got, or null. */
    public ClientboundSetTimePacket lastTime;

    public Connection(String player) {
        this.player = player;
        channel.pipeline().addLast("packet_handler", this);
    }

    /** Sends a packet to the client. */
    public void send(Object packet) {
        channel.writeAndFlush(packet);
        for (Object got = channel.readOutbound(); got != null; got = channel.readOutbound()) {
            if (got instanceof ClientboundSetTimePacket time) {
                lastTime = time;
            } else if (got instanceof ClientboundResourcePackPopPacket pop) {
                Server.print("[" + player + "'s client] pack dropped: " + pop.id().map(String::valueOf).orElse("all"));
            }
        }
    }
}
