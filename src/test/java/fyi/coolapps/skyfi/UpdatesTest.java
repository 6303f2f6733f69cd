/*
 * The update check against the site stand-in: a newer version found, logged, saved into the
 * update folder and told to operators who join; then not downloading, up to date and unreachable.
 */
package fyi.coolapps.skyfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Site;

class UpdatesTest {

    @TempDir
    File dir;

    private HttpServer site;

    @BeforeEach
    void startSite() throws Exception {
        // The site reports 1.0.2 as the latest version and serves that version's jar.
        Files.writeString(new File(dir, "latest.txt").toPath(), "1.0.2\n");
        Files.writeString(new File(dir, "skyfi-1.0.2.jar").toPath(), "the new jar");
        site = Site.start(0, dir);
        // Pointing skyfi.updates at the local site sends update checks there; the port is read
        // back from the started server, since it was started on port 0.
        System.setProperty("skyfi.updates", "http://127.0.0.1:" + site.getAddress().getPort());
    }

    @AfterEach
    void stopSite() {
        site.stop(0);
        // Cleared so that this address does not carry over into other tests.
        System.clearProperty("skyfi.updates");
    }

    @Test
    void aNewerVersionIsLoggedSavedAndToldToOperators() throws Exception {
        Run run = new Run(dir);
        run.run("tick 1200");
        String log = run.until("tick 1", "[INFO] [Skyfi] Skyfi 1.0.2 is out");
        assertTrue(log.contains("it was saved to"), log);
        // Loaded from target/classes, the plug-in's own jar name is "classes".
        assertEquals("the new jar", Files.readString(new File(dir, "plugins/update/classes").toPath()));
        // An operator who joins is told of the new version, while a plain player gets no message
        // at all.
        assertTrue(run.run("join Alice op").contains("[to Alice] [Skyfi] Skyfi 1.0.2 is out"));
        assertFalse(run.run("join Bob").contains("[to Bob]"));
    }

    @Test
    void withoutDownloadUpToDateOrUnreachableNothingIsSaved() throws Exception {
        Updates updates = new Updates(null);
        assertTrue(updates.check(false).endsWith("get it from " + Updates.base() + "skyfi-1.0.2.jar"));
        assertEquals("1.0.2", updates.newer());
        // The same Updates object is checked again after the site's latest becomes 1.0.1, so newer
        // goes back to null.
        Files.writeString(new File(dir, "latest.txt").toPath(), "1.0.1");
        assertTrue(updates.check(true).contains("up to date"));
        assertNull(updates.newer());
        // With the site stopped, the next check can no longer connect.
        site.stop(0);
        assertTrue(updates.check(true).startsWith("The update check could not be made"));
        // None of the three checks may leave an update folder behind.
        assertFalse(new File(dir, "plugins/update").exists());
    }
}
