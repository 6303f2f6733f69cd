/*
 * Stand-in for the Bukkit API's command: a name.
 */
package org.bukkit.command;

/** A command, by its name. */
public class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
