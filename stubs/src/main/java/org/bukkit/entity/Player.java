/*
 * Stand-in for a Bukkit player: one client of the stand-in server, with its name-based offline
 * id, its world, its connection (reached through getHandle, as on a real server) and what the
 * console said of it when it joined. Its messages and the packs it is offered are printed as
 * what its client gets.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** A player online. */
public class Player implements CommandSender {

    private final String name;
    private final UUID id;
    private final ServerPlayer handle;
    /** What the console said of it: an operator, an NPC, a Bedrock player, its protocol (-1: unknown). */
    public boolean op;
    public boolean npc;
    public boolean bedrock;
    public int protocol = -1;
    public boolean online = true;
    public World world;
    /** The id of the last pack its client was offered. */
    public UUID lastPack;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.handle = new ServerPlayer(new ServerGamePacketListenerImpl(new Connection(name)));
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasMetadata(String key) {
        return npc && key.equals("NPC");
    }

    @Override
    public void sendMessage(String message) {
        Server.print("[to " + name + "] " + message);
    }

    /** Operators have every permission, other players those that plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().byDefault(permission);
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public void addResourcePack(UUID pack, String url, byte[] hash, String prompt, boolean force) {
        lastPack = pack;
        Server.print("[" + name + "'s client] pack offered: " + url + " sha1 " + HexFormat.of().formatHex(hash)
                + " id " + pack + " prompt \"" + prompt + "\" required " + force);
    }

    public void removeResourcePack(UUID pack) {
        handle.connection.connection.send(new ClientboundResourcePackPopPacket(Optional.of(pack)));
    }

    public void setResourcePack(String url, byte[] hash) {
        addResourcePack(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), url, hash, null, false);
    }
}
