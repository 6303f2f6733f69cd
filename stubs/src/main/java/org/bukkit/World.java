/*
 * Stand-in for a Bukkit world: a name, a game time and a day time, both advanced by each tick.
 */
package org.bukkit;

/** A world of the stand-in server. */
public final class World {

    public final String name;
    public long gameTime;
    public long dayTime;

    public World(String name) {
        this.name = name;
    }

    /** The day time, in ticks. */
    public long getTime() {
        return dayTime;
    }
}
