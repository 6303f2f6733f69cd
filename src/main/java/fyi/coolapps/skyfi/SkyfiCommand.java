/*
 * Runs /skyfi and /sky, and completes them on Tab. /sky and /skyfi sky ask for the sky; status
 * (also /skyfi alone), reload, offer <player> and telemetry are for admins. Each sub-command
 * hands on to the plugin's method of the same job, and every line shown comes from the messages
 * files.
 */
package fyi.coolapps.skyfi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The handler of both commands.
 */
final class SkyfiCommand implements CommandExecutor, TabCompleter {

    /** The sub-commands, in the order Tab offers them. */
    private static final String[] SUBS = { "status", "reload", "sky", "offer", "telemetry" };

    private final Skyfi plugin;

    SkyfiCommand(Skyfi plugin) {
        this.plugin = plugin;
    }

    /** The permission a sub-command needs: skyfi.sky for sky, skyfi.admin for the rest. */
    private static String permission(String sub) {
        return sub.equals("sky") ? "skyfi.sky" : "skyfi.admin";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /sky is /skyfi sky, and /skyfi alone is /skyfi status.
        String sub = command.getName().equals("sky") ? "sky"
                : args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (!List.of(SUBS).contains(sub)) {
            sender.sendMessage(plugin.msg("usage"));
            return true;
        }
        if (!sender.hasPermission(permission(sub))) {
            sender.sendMessage(plugin.msg("no-permission"));
            return true;
        }
        switch (sub) {
            case "status":
                for (String line : plugin.status()) {
                    sender.sendMessage(line);
                }
                break;
            case "reload":
                sender.sendMessage(plugin.msg(plugin.reload() ? "reload.done" : "reload.failed"));
                break;
            case "sky":
                if (sender instanceof Player) {
                    plugin.sky((Player) sender);
                } else {
                    sender.sendMessage(plugin.msg("players-only"));
                }
                break;
            case "offer":
                if (args.length < 2) {
                    sender.sendMessage(plugin.msg("offer.usage"));
                } else if (Bukkit.getPlayerExact(args[1]) == null) {
                    sender.sendMessage(plugin.msg("offer.not-online", "player", args[1]));
                } else {
                    plugin.offerTo(sender, Bukkit.getPlayerExact(args[1]));
                }
                break;
            default:
                plugin.telemetry(sender);
        }
        return true;
    }

    /** The sub-commands the sender may use, by the letters typed; after offer, the players online. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> offered = new ArrayList<>();
        if (command.getName().equals("sky")) {
            return offered;
        }
        if (args.length == 1) {
            for (String sub : SUBS) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT)) && sender.hasPermission(permission(sub))) {
                    offered.add(sub);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("offer") && sender.hasPermission("skyfi.admin")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    offered.add(p.getName());
                }
            }
        }
        return offered;
    }
}
