/*
 * Stand-in for the Bukkit API's plug-in command: a command that plugin.yml declares, run by the
 * executor and completed by the tab completer that the plug-in hands it.
 */
package org.bukkit.command;

import java.util.List;

/** A command that a plug-in declares. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs it, through its executor; false when it has none. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** What its tab completer offers; nothing when it has none. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
