/*
 * The update check: check reads latest.txt from the maker's site (or the skyfi.updates property),
 * compares it with VERSION and, when asked to, saves the newer jar into the server's update folder
 * under this plugin's own jar name, where the server takes it at its next start. The newer version
 * found is kept, and an operator who joins is told of it.
 */
package fyi.coolapps.skyfi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Looks for a newer Skyfi.
 */
final class Updates implements Listener {

    /** Default base of the update files: {@code latest.txt} and {@code skyfi-<version>.jar}. */
    static final String HOME = "https://maker.example/plugins/skyfi/updates/";

    private final Skyfi plugin;
    /** The newer version last found, or null. */
    private volatile String newer;

    Updates(Skyfi plugin) {
        this.plugin = plugin;
    }

    /** The newer version found by the last check, or null. */
    String newer() {
        return newer;
    }

    /** The base of the update files: the {@code skyfi.updates} system property when set, else {@link #HOME}. */
    static String base() {
        String own = System.getProperty("skyfi.updates");
        String base = own == null || own.isEmpty() ? HOME : own;
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Reads the newest version and, when it is newer and {@code download} is true, saves its jar
     * into the update folder. Runs off the main thread; the text returned says what happened.
     */
    String check(boolean download) {
        String latest;
        try (InputStream in = get(base() + "latest.txt")) {
            latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "The update check could not be made (" + e + ").";
        }
        if (Skyfi.compareVersions(latest, Skyfi.VERSION) <= 0) {
            newer = null;
            return "Skyfi " + Skyfi.VERSION + " is up to date.";
        }
        newer = latest;
        String jar = base() + "skyfi-" + latest + ".jar";
        String found = "Skyfi " + latest + " is out (this server runs " + Skyfi.VERSION + ")";
        if (!download) {
            return found + ": get it from " + jar;
        }
        File to = new File(plugin.getServer().getUpdateFolderFile(), plugin.jarName());
        try (InputStream in = get(jar)) {
            to.getParentFile().mkdirs();
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return found + ": it was saved to " + to.getPath() + " and is used from the next start.";
        } catch (IOException e) {
            return found + ", but it could not be downloaded (" + e + "): get it from " + jar;
        }
    }

    /** The body of a successful GET; any other answer throws. */
    private static InputStream get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** An operator who joins is told of a newer version. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        String version = newer;
        if (version != null && p.hasPermission("skyfi.admin")) {
            p.sendMessage(plugin.msg("update.newer", "version", version, "current", Skyfi.VERSION));
        }
    }
}
