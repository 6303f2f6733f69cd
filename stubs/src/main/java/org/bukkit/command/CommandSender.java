/*
 * Stand-in for the Bukkit API's command sender: a player or the console.
 */
package org.bukkit.command;

/** Whoever runs a command. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
