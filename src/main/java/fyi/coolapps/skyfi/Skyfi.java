/*
 * Main plugin class: it reads config.yml and a language file, then builds the pack, the wire and
 * telemetry, and runs a daily update check. Each join records the player's world, attaches the
 * wire and schedules a delayed offer that checks eligibility again when it runs. Every outgoing
 * packet passes through outgoing, which hands it to the pack first. It then rebuilds time packets
 * from the tracked world's time, only for players whose pack is loaded. Settings are copied into
 * fields by load, so reload only has to call load again and then apply any change in offering to
 * the players online.
 */
package fyi.coolapps.skyfi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Skyfi. Offers the sky's resource pack to players on Minecraft 1.21.11 or newer, and rewrites
 * the time packet for players who have it loaded.
 *
 * <p>NPCs, Bedrock Edition players and players on older versions are not offered it.</p>
 */
public final class Skyfi extends JavaPlugin implements Listener {

    /**
     * Shown in the start-up banner and on the first line of status.
     */
    static final String VERSION = "1.0.1";
    /** First protocol number offered the sky: Minecraft 1.21.11. */
    static final int FIRST_PROTOCOL = 774;
    /**
     * Compared with the server's own version and filled into the {version} placeholders of
     * messages.
     */
    static final String FIRST_VERSION = "1.21.11";

    /**
     * Null when Pack.load finds no pack, and every use below checks for that first.
     */
    private Pack pack;
    /**
     * Attached per player in joined and detached all at once in onDisable.
     */
    private Wire wire;
    private final Clock clock = new Clock();
    private final ViaVersions via = new ViaVersions();
    private final Bedrock bedrock = new Bedrock();
    private Telemetry telemetry;
    private Updates updates;
    private BukkitTask updateTimer;

    /** Each player's current world, for the time packet rewrite. */
    private final Map<UUID, World> worlds = new ConcurrentHashMap<>();

    /** Wire failures already said once: the rewrite is tried on every time packet. */
    private final Set<String> problemsSaid = ConcurrentHashMap.newKeySet();

    /**
     * Replaced whole by load and never edited in place.
     */
    private YamlConfiguration config = new YamlConfiguration();
    /**
     * Volatile, so a map swapped in by a reload is seen by any thread that reads messages
     * afterwards.
     */
    private volatile YamlConfiguration messages = new YamlConfiguration();
    private String language = "en";

    /**
     * These fields are copied from config on each successful load, so nothing here reads the YAML
     * on a hot path.
     */
    private boolean offer = true;
    private boolean required = false;
    private boolean telemetryOn = true;
    private boolean updatesCheck = true;
    private boolean updatesDownload = true;
    /**
     * Decides whether an unreadable file falls back to the defaults (first load) or keeps the
     * settings in use.
     */
    private boolean loadedOnce;
    private String packUrl = "";

    @Override
    public void onEnable() {
        // The default file is written first so load has something to read, and load must run
        // before the summary and telemetry below read offer and telemetryOn.
        saveDefaultConfig();
        load();

        pack = Pack.load(this);
        wire = new Wire(this);
        // The hook is tried here and again in onServerLoad and reload.
        bedrock.hook();

        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(this, this);
        // The pack's listener and export exist only when a pack was found.
        if (pack != null) {
            plugins.registerEvents(pack, this);
            pack.export(getDataFolder());
        }

        SkyfiCommand handler = new SkyfiCommand(this);
        // Both names share one handler; getCommand gives null for a name this plugin does not
        // declare, and that name is then skipped.
        for (String name : new String[] { "skyfi", "sky" }) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor(handler);
                command.setTabCompleter(handler);
            }
        }

        telemetry = new Telemetry(this, getDataFolder());
        plugins.registerEvents(telemetry, this);
        telemetry.setEnabled(telemetryOn);

        // The banner setting chooses between the full art and a single line.
        getLogger().info(config.getBoolean("banner", true)
                ? Banner.art(VERSION) : Banner.line(VERSION, Banner.consoleIsUtf8()));
        getLogger().info(summary());

        // Players already online are picked up as if they had just joined, a second later.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // At 20 ticks a second, 20 ticks is one second, half the delay a real join gets.
            joined(p, 20L);
        }

        updates = new Updates(this);
        plugins.registerEvents(updates, this);
        // First run after 20*60 = 1200 ticks (one minute), then every 20*60*60*24 = 1,728,000
        // ticks (one day at 20 ticks a second).
        updateTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The flag is read on every run, so a reload turns checks on or off without restarting
            // the timer.
            if (!updatesCheck) {
                return;
            }
            // The flag is copied on the main thread so the async task uses the value in force when
            // it was scheduled.
            boolean download = updatesDownload;
            // The check runs off the main thread; its result is logged back on it.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String result = updates.check(download);
                Bukkit.getScheduler().runTask(this, () -> {
                    // Only a found newer version is logged, and the logging happens on the main
                    // thread.
                    if (updates.newer() != null) {
                        getLogger().info(result);
                    }
                });
            });
        }, 20L * 60, 20L * 60 * 60 * 24);
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before creating it.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (telemetry != null) {
            telemetry.stop();
        }
        if (wire != null) {
            wire.detachAll();
        }
    }

    /**
     * Reads the settings, with the copy inside the jar as defaults. An unreadable file keeps the
     * settings in use, or the defaults on the first load; false when the settings in use were kept.
     */
    boolean load() {
        YamlConfiguration loaded = new YamlConfiguration();
        // Null when the jar has no config.yml; it then serves neither as fallback nor as defaults.
        YamlConfiguration bundled = bundled("config.yml");

        try {
            loaded.load(new File(getDataFolder(), "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            // Only the first two lines of the parser's message are logged.
            String why = String.valueOf(e.getMessage()).trim();
            // Finds the second newline: for "a\nb\nc" the first is at 1, the second at 3, so
            // "a\nb" is kept and logged as "a b"; with fewer than two newlines cut is -1 and the
            // whole message is used.
            int cut = why.indexOf('\n', why.indexOf('\n') + 1);
            getLogger().severe("config.yml could not be read: "
                    + (cut > 0 ? why.substring(0, cut) : why).replace('\n', ' ')
                    + (loadedOnce
                            ? " The settings in use stay until it is fixed."
                            : " Using the default settings until it is fixed."));
            // On a reload the old config and every field are left untouched.
            if (loadedOnce) {
                return false;
            }

            // On the first load the jar's copy itself becomes the config.
            loaded = bundled != null ? bundled : new YamlConfiguration();
        }

        // The identity check keeps the jar's copy from being set as its own defaults.
        if (bundled != null && loaded != bundled) {
            loaded.setDefaults(bundled);
        }
        config = loaded;
        loadedOnce = true;
        language = config.getString("language", "en");
        // The language file is read again on every load, so a language change takes effect on
        // reload.
        messages = loadMessages(language);

        offer = config.getBoolean("pack.offer", true);
        required = config.getBoolean("pack.required", false);

        packUrl = config.getString("pack.url", "").trim();
        if (!packUrl.isEmpty() && !packUrl.toLowerCase(Locale.ROOT).startsWith("https://")
                && !packUrl.toLowerCase(Locale.ROOT).startsWith("http://")) {
            getLogger().warning("pack.url must be a web address (https://...); using the pack on maker.example.");
            packUrl = "";
        }

        telemetryOn = config.getBoolean("telemetry.enabled", true);
        updatesCheck = config.getBoolean("updates.check", true);
        updatesDownload = config.getBoolean("updates.download", true);

        // Forgets the protocol versions it has read, so they are looked up again.
        via.reset();
        return true;
    }

    /** Applies the file again, to the plugin and to the players online; false when it could not be read. */
    boolean reload() {
        // Captured before load overwrites offer, to tell a switch from on to off.
        boolean wasOffering = offer;
        if (!load()) {
            return false;
        }
        if (telemetry != null) {
            telemetry.setEnabled(telemetryOn);
        }
        // The Bedrock hook is checked again before any prompt.
        bedrock.hook();

        if (pack != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Switched off: the pack is withdrawn from everyone. Otherwise, while offering,
                // only players with no pack state yet who are eligible get an offer, so nobody is
                // asked twice.
                if (wasOffering && !offer) {
                    pack.withdraw(p);
                } else if (offer && pack.state(p.getUniqueId()) == null && eligible(p) == null) {
                    pack.offer(p, false);
                }
            }
        }
        return true;
    }

    /** Once the server has loaded, the protocol versions and the Bedrock hook are read again. */
    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Reads the protocol versions and the Bedrock hook again once every plugin has loaded.
        via.reset();
        bedrock.hook();
    }

    /**
     * MONITOR runs after listeners at other priorities.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The offer waits two seconds past the join.
        joined(event.getPlayer(), 40L);
    }

    /**
     * The world is stored before the wire is attached, so outgoing has a world for the first time
     * packet. The delayed task checks online state, the pack, offer and eligibility again because
     * any of them may change during the delay.
     */
    private void joined(Player p, long delay) {
        worlds.put(p.getUniqueId(), p.getWorld());
        if (wire != null) {
            wire.attach(p);
        }
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!p.isOnline() || pack == null || !offer || eligible(p) != null) {
                return;
            }
            pack.offer(p, false);
        }, delay);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        // Keeps the tracked world current so rewritten time packets follow the new world's time.
        worlds.put(event.getPlayer().getUniqueId(), event.getPlayer().getWorld());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Dropped on quit so the map and the pack's per-player state do not grow with departed
        // players.
        worlds.remove(id);
        if (pack != null) {
            pack.forget(id);
        }
    }

    /**
     * Why a player cannot take the sky, as a message key, or null when it may be offered.
     * An unknown version counts as the server's own.
     */
    String eligible(Player p) {
        // Players carrying "NPC" metadata are refused first, before the Bedrock and version
        // checks.
        if (p.hasMetadata("NPC")) {
            return "why.npc";
        }
        if (bedrock.is(p)) {
            return "why.bedrock";
        }
        // A negative protocol means the version is unknown: on a 1.21.11 server it counts as 774
        // and passes; on a 1.21.4 server it counts as 0 and gives "why.old-game".
        int protocol = via.protocol(p.getUniqueId());
        if (protocol < 0) {
            protocol = serverProtocolAtLeastFirst() ? FIRST_PROTOCOL : 0;
        }
        if (protocol < FIRST_PROTOCOL) {
            return "why.old-game";
        }
        return null;
    }

    /** Whether this server itself runs 1.21.11 or newer. */
    static boolean serverProtocolAtLeastFirst() {
        // The server's Bukkit version string, as reduced by Telemetry.minecraftVersion, is
        // compared with FIRST_VERSION.
        return compareVersions(Telemetry.minecraftVersion(Bukkit.getBukkitVersion()), FIRST_VERSION) >= 0;
    }

    /** Negative, zero or positive, comparing dotted numeric versions: "1.21.10" is below "1.21.11". */
    static int compareVersions(String a, String b) {
        // Splits on literal dots; missing parts count as 0, so "1.21" equals "1.21.0", and
        // "1.21.10" against "1.21.11" stops at the third part, 10 < 11, giving -1.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads only the leading digits: "11-pre1" gives 11, and "rc" or an empty part gives 0.
     */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + (s.charAt(i) - '0');
        }
        return n;
    }

    // --- the wire ---

    /** Looks at a packet heading to a player and returns it, rewritten when it must be. */
    Object outgoing(UUID player, Object packet) {
        // Checks run in order: pack present, pack's own watch, loaded pack and time packet, then a
        // known world.
        if (pack == null) {
            return packet;
        }
        // When watch returns true the packet goes out unchanged and no rewrite is tried.
        if (pack.watch(player, packet)) {
            return packet;
        }
        if (!pack.loaded(player) || !clock.isTimePacket(packet)) {
            return packet;
        }
        World world = worlds.get(player);
        if (world == null) {
            return packet;
        }
        // The same object coming back together with a recorded problem means the rebuild failed;
        // the warning is logged only once, through wireProblem.
        Object out = clock.rewrite(packet, world.getTime());
        if (out == packet && clock.problem() != null) {
            wireProblem("the time packet could not be rebuilt: the sky's sun and moon may not match the game's",
                    clock.problem());
        }
        return out;
    }

    /**
     * Left empty: each time packet is rewritten as it passes, so a loaded pack needs no separate
     * step.
     */
    void packLoaded(Player p) {
        // Nothing to do: the time packet is rewritten on every update.
    }

    /** A player's pack was dropped: when asked to, it is offered again two seconds later. */
    void packDropped(UUID player, boolean again) {
        if (!again) {
            return;
        }
        // 40 ticks is two seconds; the player is looked up by id and checked again, since they may
        // have left or offering may have been turned off.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player p = Bukkit.getPlayer(player);
            if (p != null && p.isOnline() && offer && pack != null) {
                pack.offer(p, true);
            }
        }, 40L);
    }

    void wireProblem(String what, Throwable t) {
        // Set.add is false for text already logged, so each message text is logged once per run,
        // whatever Throwable comes with it.
        if (!problemsSaid.add(what)) {
            return;
        }
        getLogger().warning(what + (t == null ? "" : " (" + t + ")"));
    }

    // --- things the rest of the plugin asks ---

    Pack pack() {
        return pack;
    }

    String packUrl() {
        return packUrl;
    }

    boolean packRequired() {
        return required;
    }

    boolean offering() {
        return offer;
    }

    /** The pack prompt, in the plugin's language. */
    String prompt() {
        return raw("pack-prompt");
    }

    String language() {
        return language;
    }

    String jarName() {
        return getFile().getName();
    }

    // --- lines shown to whoever asks ---

    List<String> status() {
        List<String> lines = new ArrayList<>();
        // Colour codes are not wanted here, so the banner line is asked for without UTF-8 art.
        lines.add(ChatColor.AQUA + Banner.line(VERSION, false));
        if (pack == null) {
            lines.add(msg("status.no-pack"));
            return lines;
        }

        lines.add(msg(offer ? "status.offering" : "status.not-offering", "url", pack.url()));
        // The count shown as "failed" is the REFUSED state.
        lines.add(line("status.players",
                "loaded", String.valueOf(pack.count(Pack.State.LOADED)),
                "asked", String.valueOf(pack.count(Pack.State.ASKED)),
                "declined", String.valueOf(pack.count(Pack.State.DECLINED)),
                "failed", String.valueOf(pack.count(Pack.State.REFUSED))));
        if (!pack.beside()) {
            lines.add(line("status.one-pack"));
        }
        // The old-server note appears only when the server is below 1.21.11 and ViaVersion is not
        // installed.
        if (!serverProtocolAtLeastFirst() && Bukkit.getPluginManager().getPlugin("ViaVersion") == null) {
            lines.add(line("status.server-old", "version", FIRST_VERSION));
        }
        return lines;
    }

    /** What is offered to whom, logged once at start-up. */
    private String summary() {
        if (pack == null) {
            return "The sky's pack is missing from the jar: download Skyfi again.";
        }
        // Built from the current offer setting, with notes for a pack that replaces the server's
        // own and for an old server.
        StringBuilder s = new StringBuilder(offer
                ? "Offering the sky to players on Minecraft " + FIRST_VERSION + " or newer, from " + pack.url()
                : "pack.offer is false: nobody is offered the sky.");
        if (!pack.beside()) {
            s.append(" This server is older than 1.20.3, so the sky replaces the server's own resource pack.");
        }
        if (!serverProtocolAtLeastFirst()) {
            s.append(" This server runs ").append(Telemetry.minecraftVersion(Bukkit.getBukkitVersion()))
                    .append(": only players who join with ").append(FIRST_VERSION)
                    .append(" or newer (through ViaVersion) can see the sky.");
        }
        return s.toString();
    }

    // --- /skyfi sky and /skyfi offer <player> ---

    /** A player asks for the sky. */
    void sky(Player p) {
        // Eligibility is worked out first, but the no-pack reply takes precedence over it.
        String why = eligible(p);
        if (pack == null) {
            p.sendMessage(msg("status.no-pack"));
            return;
        }
        if (why != null) {
            p.sendMessage(msg("sky.cannot", "why", raw(why), "version", FIRST_VERSION));
            return;
        }
        if (!offer) {
            p.sendMessage(msg("sky.not-offered"));
            return;
        }
        Pack.State state = pack.state(p.getUniqueId());
        // A loaded pack is not offered again; a declined one gets its own message and is offered
        // anyway.
        if (state == Pack.State.LOADED) {
            p.sendMessage(msg("sky.have"));
            return;
        }
        if (state == Pack.State.DECLINED) {
            p.sendMessage(msg("sky.declined"));
        } else {
            p.sendMessage(msg("sky.offering"));
        }
        pack.offer(p, true);
    }

    /** Someone offers the sky to a player. */
    void offerTo(CommandSender s, Player p) {
        String why = eligible(p);
        if (pack == null) {
            s.sendMessage(msg("status.no-pack"));
            return;
        }
        if (why != null) {
            s.sendMessage(msg("offer.cannot", "player", p.getName(), "why", raw(why), "version", FIRST_VERSION));
            return;
        }
        // Unlike sky, this does not look at the offer setting, so the sky can be sent even while
        // offering is off.
        pack.offer(p, true);
        s.sendMessage(msg("offer.sent", "player", p.getName()));
    }

    // --- telemetry ---

    void telemetry(CommandSender s) {
        Telemetry t = telemetry;
        // A null endpoint means there is nowhere to report, and nothing else is shown.
        if (t.endpoint() == null) {
            s.sendMessage(msg("telemetry.none"));
            return;
        }

        s.sendMessage(msg("telemetry.state",
                "state", raw(t.running() ? "telemetry.on" : "telemetry.off"),
                "endpoint", String.valueOf(t.endpoint())));
        s.sendMessage(line("telemetry.id", "id", t.id()));

        Telemetry.Last last = t.last();
        // A new formatter on each call, with the root locale, for the last and next report times.
        SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        if (last == null) {
            s.sendMessage(line("telemetry.no-report"));
        } else {
            s.sendMessage(line("telemetry.last",
                    "when", when.format(new Date(last.at)),
                    "result", raw(last.result == Telemetry.Result.DELIVERED ? "telemetry.delivered"
                            : last.result == Telemetry.Result.REFUSED ? "telemetry.refused"
                            : last.result == Telemetry.Result.NETWORK ? "telemetry.no-connection" : "telemetry.not-made"))
                    + (last.status > 0 ? " (HTTP " + last.status + ")" : ""));
        }
        if (t.running() && t.nextAt() > 0L) {
            s.sendMessage(line("telemetry.next", "when", when.format(new Date(t.nextAt()))));
        }
        if (last != null && !last.json.isEmpty()) {
            s.sendMessage(line("telemetry.data", "data", last.json));
        }
        s.sendMessage(line(t.running() ? "telemetry.turn-off" : "telemetry.turn-on"));
    }

    // --- translatable messages ---

    /** A line for the player, with its placeholders filled, the prefix added and colours applied. */
    String msg(String key, String... pairs) {
        String text = raw(key);
        // Pairs are read two at a time, so msg("offer.sent", "player", "p1") turns {player} into
        // p1; an odd trailing item is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        // A missing prefix counts as empty, and colour codes are translated after the prefix is
        // joined so the prefix's codes apply too.
        String prefix = messages.getString("prefix");
        return ChatColor.translateAlternateColorCodes('&', (prefix == null ? "" : prefix) + text);
    }

    /** A line without the prefix, with its placeholders filled and colours applied. */
    String line(String key, String... pairs) {
        String text = raw(key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** The unformatted text behind a key, or the key itself when there is none. */
    String raw(String key) {
        // A missing key shows as the key itself, so an untranslated line stays visible rather than
        // blank.
        String text = messages.getString(key);
        return text != null ? text : key;
    }

    /**
     * The file for a language, English when the jar has none for it. The jar's copy is saved when
     * the server's own copy is missing, and serves as defaults for any key that copy does not have.
     */
    private YamlConfiguration loadMessages(String language) {
        // A null language means English; " ES " becomes "es", which names messages_es.yml.
        String lang = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
        String file = "messages_" + lang + ".yml";
        // Any language the jar has no file for falls back to English with a warning.
        if (getClass().getClassLoader().getResource(file) == null) {
            getLogger().warning("language: there are no messages in \"" + language + "\" (en, es); using English.");
            file = "messages_en.yml";
        }

        File onDisk = new File(getDataFolder(), file);
        if (!onDisk.exists()) {
            // The jar's copy is written only when the server has none, and an edited copy is never
            // overwritten.
            saveResource(file, false);
        }
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(onDisk);
        YamlConfiguration defaults = bundled(file);
        // The jar's values fill in any key the server's copy lacks.
        if (defaults != null) {
            loaded.setDefaults(defaults);
        }

        return loaded;
    }

    /** A file inside the jar, as values, or null when it is not there. */
    private YamlConfiguration bundled(String name) {
        InputStream in = getResource(name);
        if (in == null) {
            return null;
        }
        // The reader is read as UTF-8 and closed along with the stream; a read error gives null,
        // like a missing file.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            return null;
        }
    }
}
