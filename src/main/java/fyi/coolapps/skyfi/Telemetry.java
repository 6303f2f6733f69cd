/*
 * Anonymous usage reports. While enabled, a report is made five minutes after it is enabled and
 * then daily: its JSON is put together on the main thread and posted off it to the endpoint (the
 * maker's site, or the skyfi.telemetry property; blank means none). The outcome of the last one is
 * kept for /skyfi telemetry. The anonymous id is made once and kept in the plugin's folder, and
 * the listener counts the players who joined since the last report.
 */
package fyi.coolapps.skyfi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Reports, anonymously, how Skyfi is used.
 */
final class Telemetry implements Listener {

    /** Default endpoint of the reports. */
    static final String ENDPOINT = "https://maker.example/plugins/skyfi/telemetry";

    /** How a report went. */
    enum Result { DELIVERED, REFUSED, NETWORK, NOT_MADE }

    /** The last report: when it was made (epoch millis), how it went, the HTTP status (0: none) and its JSON. */
    static final class Last {

        final long at;
        final Result result;
        final int status;
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Skyfi plugin;
    private final File folder;
    private String id;
    /** Null while no reports are made. */
    private BukkitTask timer;
    private volatile long nextAt;
    private volatile Last last;
    private int joined;

    Telemetry(Skyfi plugin, File folder) {
        this.plugin = plugin;
        this.folder = folder;
    }

    /** "1.21.11" from "1.21.11-R0.1-SNAPSHOT": the server's Bukkit version without its suffix. */
    static String minecraftVersion(String bukkitVersion) {
        int dash = bukkitVersion.indexOf('-');
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    /** Where reports go: the {@code skyfi.telemetry} system property when set, else {@link #ENDPOINT}; null when blank. */
    String endpoint() {
        String to = System.getProperty("skyfi.telemetry", ENDPOINT).trim();
        return to.isEmpty() ? null : to;
    }

    /** Starts or stops the reports; the first comes 5 minutes (6000 ticks) after they start, then one a day. */
    void setEnabled(boolean on) {
        if (!on) {
            stop();
        } else if (timer == null && endpoint() != null) {
            nextAt = System.currentTimeMillis() + 5 * 60_000L;
            timer = Bukkit.getScheduler().runTaskTimer(plugin, this::report, 20L * 60 * 5, 20L * 60 * 60 * 24);
        }
    }

    void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        nextAt = 0L;
    }

    boolean running() {
        return timer != null;
    }

    /** When the next report is due, in epoch millis; 0 when none is. */
    long nextAt() {
        return nextAt;
    }

    /** The last report, or null before the first. */
    Last last() {
        return last;
    }

    /** The anonymous id, made at random on first use and kept in the plugin's folder. */
    String id() {
        if (id == null) {
            File file = new File(folder, "telemetry-id");
            try {
                id = file.isFile() ? Files.readString(file.toPath()).trim() : "";
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    folder.mkdirs();
                    Files.writeString(file.toPath(), id);
                }
            } catch (IOException e) {
                id = UUID.randomUUID().toString();
            }
        }
        return id;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        joined++;
    }

    /** Puts the report together on the main thread and sends it off it. */
    private void report() {
        nextAt = System.currentTimeMillis() + 24 * 60 * 60_000L;
        Pack pack = plugin.pack();
        String json = "{\"id\":" + quote(id()) + ",\"version\":" + quote(Skyfi.VERSION)
                + ",\"minecraft\":" + quote(minecraftVersion(Bukkit.getBukkitVersion()))
                + ",\"language\":" + quote(plugin.language()) + ",\"offering\":" + plugin.offering()
                + ",\"loaded\":" + (pack == null ? 0 : pack.count(Pack.State.LOADED))
                + ",\"joined\":" + joined + "}";
        joined = 0;
        String to = endpoint();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> last = send(to, json));
    }

    private static Last send(String to, String json) {
        long at = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(to).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            return new Last(at, status / 100 == 2 ? Result.DELIVERED : Result.REFUSED, status, json);
        } catch (MalformedURLException | ClassCastException e) {
            return new Last(at, Result.NOT_MADE, 0, json);
        } catch (IOException e) {
            return new Last(at, Result.NETWORK, 0, json);
        }
    }

    /** A JSON string. */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
