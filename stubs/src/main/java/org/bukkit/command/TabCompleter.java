/*
 * Stand-in for the Bukkit API's tab completer.
 */
package org.bukkit.command;

import java.util.List;

/** Offers the words that may follow a command line. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
