/*
 * Stand-in for the packet that tells a client to drop a resource pack, or all of them.
 */
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

/** Drops the pack with this id, or every pack when there is none. */
public record ClientboundResourcePackPopPacket(Optional<UUID> id) {
}
