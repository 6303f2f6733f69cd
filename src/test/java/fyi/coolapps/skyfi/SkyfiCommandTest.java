/*
 * /skyfi and /sky as the stand-in server runs them, from the console and as players: each
 * sub-command's job, then the permission and error branches and tab completion.
 */
package fyi.coolapps.skyfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyfiCommandTest {

    @TempDir
    File dir;

    private Run run;

    @BeforeEach
    void start() {
        // Alice joins with op and Bob without it; the 40 ticks let both get the offer made two
        // seconds after joining, so every test starts with both players at "asked", as the status
        // test's "0 loaded, 2 asked" expects.
        run = new Run(dir);
        run.run("join Alice op", "join Bob", "tick 40");
    }

    @Test
    void statusAloneOrNamedGivesTheStatusLines() {
        String status = run.run("skyfi");
        assertTrue(status.contains("Skyfi v1.0.1 | Free") && status.contains("Offering the sky from https://")
                && status.contains("Players: 0 loaded, 2 asked"), status);
        // Each line a player gets starts with "[to Alice] ", so once that is stripped the player's
        // /skyfi status must match the console's bare /skyfi exactly.
        assertEquals(status, run.run("as Alice skyfi status").replace("[to Alice] ", ""));
    }

    @Test
    void reloadWithdrawsOffersAndKeepsTheSettingsOfABrokenFile() throws Exception {
        // With offer false, the reload withdraws the pack from both players online, and turning it
        // back on offers it to both again.
        run.write("config.yml", "pack:\n  offer: false\n");
        String off = run.run("skyfi reload");
        assertTrue(off.contains("[Alice's client] pack dropped: ") && off.contains("[Bob's client] pack dropped: ")
                && off.contains("were read again"), off);
        run.write("config.yml", "pack:\n  offer: true\n");
        String on = run.run("skyfi reload");
        assertTrue(on.contains("[Alice's client] pack offered") && on.contains("[Bob's client] pack offered"), on);
        // "pack: [offer" leaves a YAML flow sequence unclosed, so the file cannot be read; the
        // settings already in use must stay, which the later status line proves by still offering
        // the sky.
        run.write("config.yml", "pack: [offer\n");
        String broken = run.run("skyfi reload");
        assertTrue(broken.contains("[SEVERE] [Skyfi] config.yml could not be read")
                && broken.contains("The settings in use stay") && broken.contains("the settings in use stay"), broken);
        assertTrue(run.run("skyfi status").contains("Offering the sky"));
    }

    @Test
    void skyOffersThePackToThePlayerWhoAsks() {
        assertTrue(run.run("as Bob sky").contains("[Bob's client] pack offered"));
        // The console line stands in for the client's answer; once Bob has loaded the pack, asking
        // again only tells him he has it.
        run.run("pack Bob SUCCESSFULLY_LOADED");
        assertTrue(run.run("as Bob skyfi sky").contains("[to Bob] [Skyfi] You already have the sky."));
        // A player who declined is reminded of that and still gets a new offer.
        run.run("pack Alice DECLINED");
        String again = run.run("as Alice sky");
        assertTrue(again.contains("declined the sky before") && again.contains("[Alice's client] pack offered"), again);
        // The console is not a Player, so sky gives the players-only message.
        assertTrue(run.run("sky").contains("Only players can ask for the sky."));
    }

    @Test
    void offerSendsThePackToAPlayerOnline() {
        String sent = run.run("skyfi offer Bob");
        assertTrue(sent.contains("[Bob's client] pack offered") && sent.contains("The sky was sent to Bob."), sent);
        // With no name, args has one entry and the offer usage is shown; a name not online gives
        // the not-online message.
        assertTrue(run.run("skyfi offer").contains("Usage: /skyfi offer <player>"));
        assertTrue(run.run("skyfi offer Zed").contains("Zed is not online."));
    }

    @Test
    void adminSubCommandsNeedThePermissionAndAnUnknownOneGivesTheUsage() {
        // Bob lacks skyfi.admin, so the permission check answers before the switch and the offer
        // below never reaches Alice's client.
        assertTrue(run.run("as Bob skyfi status").contains("[to Bob] [Skyfi] You may not do that."));
        assertFalse(run.run("as Bob skyfi offer Alice").contains("Alice's client"));
        // Alice has the permission, but "bogus" is not a sub-command; that check comes before the
        // permission one.
        assertTrue(run.run("as Alice skyfi bogus").contains("[to Alice] [Skyfi] Usage: /skyfi"));
    }

    @Test
    void tabOffersTheSubCommandsTheSenderMayUseAndPlayersAfterOffer() {
        // An empty prefix matches every sub-command, so Alice gets all five in the order of SUBS.
        assertTrue(run.run("tab Alice skyfi ").contains("[tab] status, reload, sky, offer, telemetry"));
        // Bob only has skyfi.sky; the newline checks that the list ends after sky.
        assertTrue(run.run("tab Bob skyfi ").contains("[tab] sky\n"));
        assertTrue(run.run("tab console skyfi o").contains("[tab] offer\n"));
        // After offer, the lowercased prefix "b" is matched against lowercased names, so Bob is
        // offered and Alice is not.
        assertTrue(run.run("tab console skyfi offer b").contains("[tab] Bob\n"));
    }
}
