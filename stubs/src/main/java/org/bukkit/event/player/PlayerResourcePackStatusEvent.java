/*
 * Stand-in for the Bukkit API's PlayerResourcePackStatusEvent: a client's answer about a pack.
 */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A client says how a pack it was sent went. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {

    /** What a client can say of a pack. */
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) {
        super(player);
        this.id = id;
        this.status = status;
    }

    /** The pack's id. */
    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }
}
