/*
 * Stand-in for the Bukkit API's ServerLoadEvent: the server has loaded its plug-ins.
 */
package org.bukkit.event.server;

/** Fired once the plug-ins are enabled, at start and after a reload. */
public class ServerLoadEvent {
}
