/*
 * Stand-in for the Bukkit API's event priorities: handlers are called in this order.
 */
package org.bukkit.event;

/** When a handler is called, earliest first. */
public enum EventPriority {
    NORMAL, MONITOR
}
