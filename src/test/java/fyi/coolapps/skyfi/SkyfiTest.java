/*
 * Skyfi's jobs in the stand-in server: the start, the languages, the offer on join, eligibility,
 * the pack status, the time rewrite and drops; then the rules they rest on.
 */
package fyi.coolapps.skyfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyfiTest {

    @TempDir
    File dir;

    @Test
    void startWritesItsFilesAndReloadPicksUpThePlayersOnline() throws Exception {
        Run run = new Run(dir);
        // With no lines, run returns what the start printed: the banner and the offering line.
        String start = run.run();
        assertTrue(start.contains("S K Y F I") && start.contains("[INFO] [Skyfi] Offering the sky"), start);
        // The first start writes the default config, the English messages and the pack into
        // plugins/Skyfi.
        for (String name : new String[] { "config.yml", "messages_en.yml", "sky-pack.zip" }) {
            assertTrue(run.file(name).isFile(), name);
        }
        run.run("join Alice");
        // After the server's reload the banner is off, and Alice, who joined before it, still gets
        // an offer 20 ticks later.
        run.write("config.yml", "banner: false\n");
        String reload = run.run("reload", "tick 20");
        assertTrue(reload.contains("Disabling Skyfi") && reload.contains("[INFO] [Skyfi] Skyfi v1.0.1"), reload);
        assertFalse(reload.contains("S K Y F I"), reload);
        assertTrue(reload.contains("[Alice's client] pack offered"), reload);
        assertTrue(run.run("stop").contains("Disabling Skyfi"));
    }

    @Test
    void languageGivesItsMessagesAndAnUnknownOneEnglish() throws Exception {
        Run run = new Run(dir);
        run.write("config.yml", "language: es\n");
        // Spanish gives its own reload line and writes messages_es.yml; an unknown language is
        // warned of and English is used.
        assertTrue(run.run("skyfi reload").contains("se leyeron de nuevo"));
        assertTrue(run.file("messages_es.yml").isFile());
        run.write("config.yml", "language: xx\n");
        String english = run.run("skyfi reload");
        assertTrue(english.contains("[WARNING] [Skyfi] language: there are no messages in \"xx\"")
                && english.contains("were read again"), english);
    }

    @Test
    void anEligiblePlayerIsOfferedThePackTwoSecondsAfterJoining() {
        Run run = new Run(dir);
        run.run("join Alice");
        // Nothing at tick 39 and the offer at tick 40: the offer comes exactly 40 ticks after
        // joining.
        assertFalse(run.run("tick 39").contains("offered"));
        String offer = run.run("tick 1");
        // The backreference makes the 40-character file name of the pack equal its SHA-1, so the
        // URL is named by the hash; by default the pack is not required.
        assertTrue(Pattern.compile("\\[Alice's client] pack offered: https://maker\\.example/plugins/skyfi/packs/"
                + "(\\w{40})\\.zip sha1 \\1 id \\S+ prompt \"Skyfi brings a new sky.*\" required false").matcher(offer).find(),
                offer);
    }

    @Test
    void thePackComesFromPackBaseElsePackUrlAndOfferFalseOffersNothing() throws Exception {
        Run run = new Run(dir);
        run.write("config.yml", "pack:\n  url: https://example.org/sky.zip\n  required: true\n");
        run.run("skyfi reload", "join Alice");
        assertTrue(run.run("tick 40").contains("pack offered: https://example.org/sky.zip sha1"));
        // System properties are shared by the whole JVM, so packBase is cleared in finally to keep
        // it out of later tests.
        System.setProperty("skyfi.packBase", "http://127.0.0.1:8/packs");
        try {
            assertTrue(run.run("skyfi offer Alice").contains("offered: http://127.0.0.1:8/packs/"));
        } finally {
            System.clearProperty("skyfi.packBase");
        }
        // With offer false, Bob, who joins after the reload, gets no offer at all.
        run.write("config.yml", "pack:\n  offer: false\n");
        run.run("skyfi reload", "join Bob");
        assertFalse(run.run("tick 40").contains("Bob's client"));
    }

    @Test
    void npcsBedrockAndOlderClientsAreNotOffered() {
        // The option gives the server a ViaVersion, so each client can report its protocol number;
        // Dan at 767 is refused and Eve at 774 is offered.
        Run run = new Run(dir, "--viaversion");
        String offers = run.run("join Bob npc", "join Carl bedrock", "join Dan protocol 767", "join Eve protocol 774",
                "tick 40");
        assertTrue(offers.contains("[Eve's client] pack offered"), offers);
        assertFalse(offers.contains("Bob's") || offers.contains("Carl's") || offers.contains("Dan's"), offers);
    }

    @Test
    void onAnOlderServerOnlyNewerClientsThroughViaVersionAreOffered() {
        // On a 1.21.4 server, Ann, who gives no protocol, is not offered, while Eve's newer
        // protocol through ViaVersion is.
        Run run = new Run(dir, "--version", "1.21.4", "--viaversion");
        String offers = run.run("join Ann", "join Eve protocol 774", "tick 40");
        assertTrue(offers.contains("[Eve's client] pack offered") && !offers.contains("Ann's"), offers);
    }

    @Test
    void eligibilityAsksNpcFirstThenBedrockThenVersion() {
        Run run = new Run(dir, "--viaversion");
        // Bob has all three marks, Carl two and Dan one, so the reason each refusal gives shows
        // the order of the checks: NPC, then Bedrock, then version.
        run.run("join Bob npc bedrock protocol 767", "join Carl bedrock protocol 767", "join Dan protocol 767");
        assertTrue(run.run("skyfi offer Bob").contains("Bob cannot have the sky: an NPC"));
        assertTrue(run.run("skyfi offer Carl").contains("Carl cannot have the sky: Bedrock"));
        assertTrue(run.run("skyfi offer Dan").contains("Dan cannot have the sky: the sky needs Minecraft 1.21.11"));
    }

    @Test
    void theClientsAnswersSetTheStateAndQuittingForgetsIt() {
        Run run = new Run(dir);
        // Dan's ACCEPTED is counted under "asked"; once Alice quits, her loaded state is gone from
        // the counts.
        run.run("join Alice", "join Bob", "join Carl", "join Dan", "tick 40",
                "pack Alice SUCCESSFULLY_LOADED", "pack Bob DECLINED", "pack Carl FAILED_DOWNLOAD", "pack Dan ACCEPTED");
        assertTrue(run.run("skyfi status").contains("Players: 1 loaded, 1 asked, 1 declined, 1 failed"));
        run.run("quit Alice");
        assertTrue(run.run("skyfi status").contains("Players: 0 loaded, 1 asked, 1 declined, 1 failed"));
    }

    @Test
    void aLoadedPackGetsTheGameTimeMovedOntoItsWorldsDayTime() {
        Run run = new Run(dir);
        // Game time is 60 after 40 and 20 ticks; Alice, who loaded the pack, sees it moved to the
        // day time 6020, while Bob keeps 60.
        run.run("join Alice", "join Bob", "tick 40", "pack Alice SUCCESSFULLY_LOADED", "time set 6000", "tick 20");
        assertTrue(run.run("client Alice").contains("game 6020, day 6020"));
        assertTrue(run.run("client Bob").contains("game 60, day 6020"));
        // After Alice moves to the world "other", her game time follows that world's day time
        // instead.
        run.run("time set 9000 other", "world Alice other", "tick 20");
        assertTrue(run.run("client Alice").contains("game 9020, day 9020"));
    }

    @Test
    void aDroppedPackIsOfferedAgainUntilTheThirdQuickDrop() {
        Run run = new Run(dir);
        run.run("join Alice", "tick 40");
        // The first two drops are each offered again after 40 ticks; after the third there is no
        // offer and Alice counts as failed.
        for (int drop = 1; drop < 3; drop++) {
            run.run("removepacks Alice");
            assertTrue(run.run("tick 40").contains("[Alice's client] pack offered"), "drop " + drop);
        }
        run.run("removepacks Alice");
        assertFalse(run.run("tick 40").contains("offered"));
        assertTrue(run.run("skyfi status").contains("0 asked, 0 declined, 1 failed"));
    }

    @Test
    void versionsCompareByNumbers() {
        assertEquals(-1, Skyfi.compareVersions("1.21.10", "1.21.11"));
        // Missing parts count as zero, and parts compare as numbers: a textual compare would put
        // 1.21.11 below 1.21.4.
        assertEquals(0, Skyfi.compareVersions("1.21", "1.21.0"));
        assertEquals(1, Skyfi.compareVersions("1.21.11-pre1", "1.21.4"));
    }

    /** Named as a time packet, with no constructor that takes its fields. */
    static final class ClientboundSetTimePacket {
        /**
         * Only the default constructor exists, so Clock can see a time packet by its name but
         * cannot build a new one from its fields.
         */
        final long gameTime = 5L;
    }

    @Test
    void alignKeepsTheDaysAndAnUnrebuildablePacketPassesUnchanged() {
        // 50000 is two 24000-tick days plus 2000, and the result keeps the two days with 6000 into
        // the day; -1000 becomes 23000 into the day, giving 71000.
        assertEquals(54000L, Clock.align(50000L, 6000L));
        assertEquals(71000L, Clock.align(50000L, -1000L));
        Clock clock = new Clock();
        Object packet = new ClientboundSetTimePacket();
        assertTrue(clock.isTimePacket(packet));
        // A packet that cannot be rebuilt is returned as it is, and the failure is kept as Clock's
        // problem.
        assertSame(packet, clock.rewrite(packet, 6000L));
        assertTrue(clock.problem() instanceof NoSuchMethodException);
    }
}
