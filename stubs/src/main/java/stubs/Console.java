/*
 * The stand-in server's console, and its start: java -jar server.jar <plug-in jar> [--version v]
 * [--viaversion]. The main thread runs 20 ticks a second and, between ticks, the lines read from
 * standard input (see README.md for each line); the end of the input stops the server.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/** Drives the stand-in server, a line at a time. */
public final class Console {

    private final Server server;

    /** Starts a server in {@code folder} with the plug-in and options of the command line. */
    public Console(File folder, String... args) {
        String jar = null;
        String version = "1.21.11";
        boolean viaVersion = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            } else if (args[i].equals("--viaversion")) {
                viaVersion = true;
            } else {
                jar = args[i];
            }
        }
        server = new Server(new File(folder, "plugins"), new File(jar), version, viaVersion);
        server.enable();
    }

    public static void main(String[] args) throws InterruptedException {
        Console console = new Console(new File("."), args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                Server.fail("The console could not be read", e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.currentTimeMillis();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!console.run(line)) {
                    System.exit(0);
                }
            }
            console.server.tick();
            Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - start)));
        }
    }

    /** Runs one console line; false when it stops the server. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    Player p = new Player(words[1], server.world("world"));
                    for (int i = 2; i < words.length; i++) {
                        switch (words[i]) {
                            case "protocol" -> p.protocol = Integer.parseInt(words[++i]);
                            case "bedrock" -> p.bedrock = true;
                            case "npc" -> p.npc = true;
                            case "op" -> p.op = true;
                            default -> throw new IllegalArgumentException("unknown option " + words[i]);
                        }
                    }
                    server.join(p);
                }
                case "quit" -> server.quit(player(words[1]));
                case "as" -> server.dispatch(player(words[1]), rest(line));
                case "pack" -> {
                    Player p = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, p.lastPack,
                            PlayerResourcePackStatusEvent.Status.valueOf(words[2])));
                }
                case "removepacks" -> player(words[1]).getHandle().connection.connection
                        .send(new ClientboundResourcePackPopPacket(Optional.empty()));
                case "world" -> {
                    Player p = player(words[1]);
                    p.world = server.world(words[2]);
                    server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p));
                }
                case "time" -> server.world(words.length > 3 ? words[3] : "world").dayTime = Long.parseLong(words[2]);
                case "tick" -> {
                    for (long n = Long.parseLong(words[1]); n > 0; n--) {
                        server.tick();
                    }
                }
                case "client" -> {
                    ClientboundSetTimePacket time = player(words[1]).getHandle().connection.connection.lastTime;
                    Server.print("[" + words[1] + "'s client] time: "
                            + (time == null ? "none yet" : "game " + time.gameTime() + ", day " + time.dayTime()));
                }
                case "tab" -> Server.print("[tab] " + String.join(", ",
                        server.tab(words[1].equals("console") ? server.console : player(words[1]), rest(line))));
                case "reload" -> {
                    server.disable();
                    server.enable();
                }
                case "stop" -> {
                    server.disable();
                    return false;
                }
                default -> server.dispatch(server.console, line);
            }
        } catch (RuntimeException e) {
            Server.print("[console] " + line + ": " + e);
        }
        return true;
    }

    /** The line after its first two words, as typed. */
    private static String rest(String line) {
        return line.stripLeading().split(" +", 3)[2];
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return p;
    }
}
