/*
 * Stand-in for the packet that tells a client the game time and the day time.
 */
package net.minecraft.network.protocol.game;

/** The world's times, sent to a client. */
public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) {
}
