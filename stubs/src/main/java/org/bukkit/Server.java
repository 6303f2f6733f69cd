/*
 * Stand-in for the Minecraft server, the host that Skyfi runs in. It loads the plug-in from the
 * jar (or classes folder) it is given, as a server does: plugin.yml's main class, its commands and
 * the defaults of its permissions, data folder plugins/<name>, update folder plugins/update. It
 * holds the players and worlds, and each tick advances the worlds' times and runs the scheduler;
 * every 20 ticks each player is sent the time packet through their connection. All it prints goes
 * through print, with colour codes left out.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The stand-in server. */
public final class Server {

    /** Where everything the server prints goes. */
    public static PrintStream out = System.out;

    /** The console: it has every permission, and its messages are printed as they are. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private final File plugins;
    private final File jar;
    private final String version;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissions = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;
    private String pluginName;
    private long ticks;

    /** A server in {@code plugins}'s parent folder, running Minecraft {@code version}, for the plug-in in {@code jar}. */
    public Server(File plugins, File jar, String version, boolean viaVersion) {
        this.plugins = plugins;
        this.jar = jar;
        this.version = version;
        Bukkit.server = this;
        world("world");
        if (viaVersion) {
            pluginManager.enabled("ViaVersion", new Plugin() { });
        }
    }

    /** Prints a line, without colour codes. */
    public static synchronized void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    /** Prints what went wrong, with its stack trace. */
    public static synchronized void fail(String what, Throwable t) {
        print("[SEVERE] " + what);
        t.printStackTrace(out);
    }

    /** Loads the plug-in anew from its jar and enables it, then says that the server has loaded. */
    public void enable() {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
            Map<String, Map<String, Object>> yml;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                yml = new Yaml().load(in);
            }
            pluginName = String.valueOf(yml.get("name"));
            yml.getOrDefault("commands", Map.of()).keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
            yml.getOrDefault("permissions", Map.of()).forEach((name, permission) ->
                    permissions.put(name, String.valueOf(((Map<?, ?>) permission).get("default"))));
            plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
            plugin.init(this, pluginName, jar, new File(plugins, pluginName));
            pluginManager.enabled(pluginName, plugin);
            plugin.getLogger().info("Enabling " + pluginName + " v" + yml.get("version"));
            plugin.onEnable();
        } catch (Throwable t) {
            fail("The plug-in in " + jar + " could not be enabled", t);
        }
        pluginManager.callEvent(new ServerLoadEvent());
    }

    /** Disables the plug-in: its tasks are cancelled, its listeners and commands dropped. */
    public void disable() {
        if (plugin == null) {
            return;
        }
        plugin.getLogger().info("Disabling " + pluginName);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            fail("The plug-in could not be disabled cleanly", t);
        }
        scheduler.cancel(plugin);
        pluginManager.disabled(pluginName, plugin);
        commands.clear();
        plugin = null;
    }

    /** One tick: the worlds' times move on, the scheduler runs, and every 20th tick sends the time. */
    public void tick() {
        for (World world : worlds.values()) {
            world.gameTime++;
            world.dayTime++;
        }
        scheduler.tick();
        if (++ticks % 20 == 0) {
            for (Player p : getOnlinePlayers()) {
                p.getHandle().connection.connection.send(
                        new ClientboundSetTimePacket(p.getWorld().gameTime, p.getWorld().dayTime, true));
            }
        }
    }

    /** The world of that name, made on first use. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void join(Player player) {
        players.put(player.getName(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        player.online = false;
    }

    /** Runs a command line, typed without its slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            fail("/" + line + " failed", t);
        }
    }

    /** What a sender is offered on pressing Tab after that line. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Whether a permission is given to every player by default. */
    public boolean byDefault(String permission) {
        return "true".equals(permissions.get(permission));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public List<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    public File getUpdateFolderFile() {
        return new File(plugins, "update");
    }
}
