/*
 * Stand-in for the Bukkit API's plug-in type.
 */
package org.bukkit.plugin;

/** A plug-in the server runs. */
public interface Plugin {
}
