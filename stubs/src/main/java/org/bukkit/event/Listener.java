/*
 * Stand-in for the Bukkit API's listener mark.
 */
package org.bukkit.event;

/** An object whose event handlers the plug-in manager calls. */
public interface Listener {
}
