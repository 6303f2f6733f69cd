/*
 * Holds the sky resource pack bundled in the plugin jar and tracks, per player, how the offer of
 * it went. load reads the bundled zip and finds the Bukkit pack methods by reflection; the pack's
 * SHA-1 then names the pack and gives it a fixed UUID. offer sends the pack, onStatus records the
 * client's answers, and watch spots outgoing packets that drop it and counts quick repeat drops.
 * withdraw and forget end the tracking. The states map, shared by all of these, drives every
 * decision, and plugin callbacks report drops, loads and send failures.
 */
package fyi.coolapps.skyfi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * The sky resource pack built into the plugin, and the lifecycle of offering it to players.
 */
final class Pack implements Listener {

    /** Default host of the pack: {@code HOME + name}. */
    static final String HOME = "https://maker.example/plugins/skyfi/packs/";

    /** A pack dropped this many times, each within this window of the last offer, counts as refused. */
    private static final long AT_ONCE_MILLIS = 10_000L;
    private static final int AT_ONCE_LIMIT = 3;

    /** Simple name of the packet by which a client is told to drop a resource pack. */
    private static final String POP = "ClientboundResourcePackPopPacket";

    private final Skyfi plugin;
    private final byte[] bytes;
    private final byte[] sha1;
    private final String name;
    private final UUID id;
    /** Reflective API methods; add, remove and statusId are null on servers without pack ids. */
    private final Method add;
    private final Method remove;
    private final Method statusId;
    private final Method set;

    /** Where a player stands with the pack as the plugin has seen it. */
    enum State { ASKED, LOADED, DECLINED, REFUSED }

    /**
     * Per-player state; a player missing from it was never offered the pack, or has since been
     * withdrawn or forgotten.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Per player, the time of the last offer in epoch millis and the count of quick drops; offer
     * resets the time but carries the count over.
     */
    private final Map<UUID, long[]> offers = new ConcurrentHashMap<>();
    /**
     * Caches, per packet class, whether it is the drop packet.
     */
    private final Map<Class<?>, Boolean> pops = new ConcurrentHashMap<>();

    private Pack(Skyfi plugin, byte[] bytes, Method add, Method remove, Method statusId, Method set)
            throws Exception {
        this.plugin = plugin;
        this.bytes = bytes;
        // The SHA-1 lets the client verify the download and also names the pack, so the same bytes
        // always give the same file name and, through the name-based UUID below, the same pack id
        // on every start.
        this.sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
        this.name = hex(sha1) + ".zip";
        this.id = UUID.nameUUIDFromBytes(("skyfi:" + hex(sha1)).getBytes(StandardCharsets.UTF_8));
        this.add = add;
        this.remove = remove;
        this.statusId = statusId;
        this.set = set;
    }

    /** Lowercase hex. */
    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder(data.length * 2);
        for (byte x : data) {
            // Masking with 0xf after the shift undoes sign extension: byte 0xAB gives the digits a
            // then b, never a negative value.
            s.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return s.toString();
    }

    /** The pack built into the plugin, or null if none ships or it cannot be read. */
    static Pack load(Skyfi plugin) {
        try (InputStream in = Pack.class.getResourceAsStream("/pack/skyfi-pack.zip")) {
            if (in == null) {
                return null;
            }
            // The buffer starts at 2 MiB and grows as needed; reading stops at end of stream,
            // where read returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 * 1024 * 1024);
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            Method add = null;
            Method remove = null;
            Method statusId = null;
            try {
                add = Player.class.getMethod("addResourcePack", UUID.class, String.class,
                        byte[].class, String.class, boolean.class);
                remove = Player.class.getMethod("removeResourcePack", UUID.class);
                statusId = PlayerResourcePackStatusEvent.class.getMethod("getID");
            } catch (NoSuchMethodException older) {
                add = null;
                remove = null;
                statusId = null;
            }
            Method set = Player.class.getMethod("setResourcePack", String.class, byte[].class);
            return new Pack(plugin, out.toByteArray(), add, remove, statusId, set);
        } catch (Throwable t) {
            return null;
        }
    }

    String name() {
        return name;
    }

    String sha1() {
        return hex(sha1);
    }

    /**
     * Whether the server can add the pack by id beside other packs, and so remove it again.
     * Otherwise the pack replaces the player's pack and is never withdrawn.
     */
    boolean beside() {
        return add != null;
    }

    /**
     * Where the pack is fetched from: the {@code skyfi.packBase} system property when set, else
     * the configured URL, else {@link #HOME}.
     */
    String url() {
        String base = System.getProperty("skyfi.packBase");
        if (base != null && !base.isEmpty()) {
            // A base of packs becomes packs/ followed by the hash-named file, so the property
            // names only the folder, while a configured URL is used whole.
            return base + (base.endsWith("/") ? "" : "/") + name;
        }
        String own = plugin.packUrl();
        return own.isEmpty() ? HOME + name : own;
    }

    /** Offers the pack to a player, unless already offered and {@code again} is false. */
    void offer(Player player, boolean again) {
        // A tracked state of any kind, declined or refused included, blocks a repeat offer unless
        // again is true.
        if (!again && states.containsKey(player.getUniqueId())) {
            return;
        }
        states.put(player.getUniqueId(), State.ASKED);
        long[] offered = offers.get(player.getUniqueId());
        // The offer time restarts but the quick-drop count survives, so watch can count drops that
        // follow re-offers.
        offers.put(player.getUniqueId(),
                new long[] { System.currentTimeMillis(), offered == null ? 0L : offered[1] });
        try {
            if (add != null) {
                String prompt = plugin.prompt();
                // An empty prompt is passed as null; otherwise its & colour codes are translated
                // before sending.
                add.invoke(player, id, url(), sha1,
                        prompt.isEmpty() ? null : ChatColor.translateAlternateColorCodes('&', prompt),
                        plugin.packRequired());
            } else {
                set.invoke(player, url(), sha1);
            }
        } catch (Throwable t) {
            /* The offer could not be sent: the player keeps the game's own sky. */
            states.put(player.getUniqueId(), State.REFUSED);
            plugin.wireProblem("the sky's pack could not be sent to a player, who keeps the"
                    + " game's own sky", t);
        }
    }

    /** Takes the pack away from a player, where the server can remove it by id. */
    void withdraw(Player player) {
        // Removal happens only for a tracked player and only where id-based removal exists; a
        // failed removal is ignored, but the state is gone either way.
        if (states.remove(player.getUniqueId()) != null && remove != null) {
            try {
                remove.invoke(player, id);
            } catch (Throwable ignored) {
            }
        }
    }

    boolean loaded(UUID player) {
        return states.get(player) == State.LOADED;
    }

    State state(UUID player) {
        return states.get(player);
    }

    int count(State which) {
        int n = 0;
        for (State s : states.values()) if (s == which) n++;
        return n;
    }

    /** Forgets everything known about a player. */
    void forget(UUID player) {
        states.remove(player);
        offers.remove(player);
    }

    /**
     * Checks a packet sent to a player: true when it drops the sky pack. The drop is reported to
     * the plugin, which may offer the pack again unless it was dropped too often in a short time.
     *
     * <p>The packet is matched by its simple class name, so no version-specific class is needed.
     */
    boolean watch(UUID player, Object packet) {
        State state = states.get(player);
        // Packets for untracked, declined or refused players are ignored before any class check.
        if (state != State.ASKED && state != State.LOADED) {
            return false;
        }
        Class<?> type = packet.getClass();
        Boolean pop = pops.get(type);
        if (pop == null) {
            pop = POP.equals(type.getSimpleName());
            pops.put(type, pop);
        }
        if (!pop) {
            return false;
        }
        Object which = dropped(packet);
        // An empty Optional, or no Optional field at all, means every pack is dropped, which
        // counts as dropping this one too.
        if (which != null && !id.equals(which)) {
            return false;
        }
        long[] offered = offers.get(player);
        long now = System.currentTimeMillis();
        // Trace: an offer at 0 s and a drop at 2 s give a count of 1; re-offers at 3 s and 5 s
        // with drops at 4 s and 6 s give 2 and then 3, which is not below AT_ONCE_LIMIT, so the
        // player becomes REFUSED. A drop more than ten seconds after the last offer resets the
        // count to 0.
        int atOnce = offered == null || now - offered[0] > AT_ONCE_MILLIS ? 0 : (int) offered[1] + 1;
        // The offer time is kept, so only a new offer moves the window.
        offers.put(player, new long[] { offered == null ? 0L : offered[0], atOnce });
        boolean again = atOnce < AT_ONCE_LIMIT;
        states.put(player, again ? State.ASKED : State.REFUSED);
        plugin.packDropped(player, again);
        return true;
    }

    /** The pack a drop packet names, found by its first Optional field, or null for none. */
    private static Object dropped(Object packet) {
        try {
            for (Field field : packet.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != Optional.class) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(packet);
                // Only the first Optional field is read; the caller compares what it holds with
                // the pack id.
                return value instanceof Optional && ((Optional<?>) value).isPresent()
                        ? ((Optional<?>) value).get() : null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Records what a player made of the offer. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        if (statusId != null) {
            try {
                // Where packs have ids, events about other packs are skipped, and a failed id
                // lookup skips the event too.
                if (!id.equals(statusId.invoke(event))) return;
            } catch (Throwable t) {
                return;
            }
        }
        // Any status other than those named below, such as a failed download, counts as REFUSED.
        String status = event.getStatus().name();
        // "accepted" and "downloaded" keep it "asked" until the pack has loaded.
        State now = status.equals("SUCCESSFULLY_LOADED") ? State.LOADED
                : status.equals("ACCEPTED") || status.equals("DOWNLOADED") ? State.ASKED
                : status.equals("DECLINED") ? State.DECLINED : State.REFUSED;
        Player player = event.getPlayer();
        // Only a player already tracked, and still asked or loaded, is updated.
        states.computeIfPresent(player.getUniqueId(),
                (who, state) -> state == State.ASKED || state == State.LOADED
                        ? now : state);
        // packLoaded runs for every loaded status, whether or not the player was tracked or the
        // state changed.
        if (now == State.LOADED) {
            plugin.packLoaded(player);
        }
    }

    /**
     * Writes the pack to the plugin's folder for anyone who hosts it themselves, unless the same
     * bytes are already there.
     */
    void export(File folder) {
        File file = new File(folder, "sky-pack.zip");
        try {
            // The length check comes first, so the existing file is read only when it could match.
            if (file.isFile() && file.length() == bytes.length
                    && Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) {
                return;
            }
            // Files.write replaces any older file whose content differs.
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            plugin.getLogger().warning("sky-pack.zip could not be written to the plugin's folder ("
                    + e + "). It is only needed to host the pack yourself.");
        }
    }
}
