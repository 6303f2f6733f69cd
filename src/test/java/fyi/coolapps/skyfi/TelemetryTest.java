/*
 * Telemetry reports to a loopback endpoint, as /skyfi telemetry shows them: delivered, refused,
 * no connection, off and nowhere to report; and the Minecraft version it names.
 */
package fyi.coolapps.skyfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Site;

class TelemetryTest {

    @TempDir
    File dir;

    private HttpServer site;
    private String base;

    @BeforeEach
    void startSite() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it got; the
        // reports the site receives are read from reports.jsonl in dir.
        site = Site.start(0, dir);
        site.createContext("/refuse", exchange -> {
            // A length of -1 sends the 400 with no body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        base = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @AfterEach
    void stopSite() {
        site.stop(0);
        // Run keeps a skyfi.telemetry already set, and system properties last the whole JVM, so
        // each test clears its own.
        System.clearProperty("skyfi.telemetry");
    }

    @Test
    void aReportIsDeliveredAndShown() throws Exception {
        System.setProperty("skyfi.telemetry", base + "/report");
        Run run = new Run(dir);
        // 40 and 5960 make the 6000 ticks before the first report; it is posted off the main
        // thread, so until polls the status.
        run.run("join Alice", "join Bob", "tick 40", "pack Alice SUCCESSFULLY_LOADED", "tick 5960");
        String shown = run.until("skyfi telemetry", "delivered (HTTP 204)");
        assertTrue(shown.contains("Telemetry is on, reporting to " + base + "/report") && shown.contains("Next report: "),
                shown);
        String id = Files.readString(run.file("telemetry-id").toPath());
        String report = Files.readString(new File(dir, "reports.jsonl").toPath());
        // loaded is 1 for Alice's pack alone, and joined is 2 for both players.
        assertTrue(report.contains("{\"id\":\"" + id + "\",\"version\":\"1.0.1\",\"minecraft\":\"1.21.11\","
                + "\"language\":\"en\",\"offering\":true,\"loaded\":1,\"joined\":2}"), report);
        assertTrue(shown.contains("Data sent: " + report.trim()), shown);
        run.run("stop");
        // A new server on the same folder reads the same telemetry-id file, so the id stays the
        // same across restarts.
        assertTrue(new Run(dir).run("skyfi telemetry").contains("Anonymous id: " + id));
    }

    @Test
    void aRefusedReportShowsItsStatusAndANetworkFailureNoConnection() throws Exception {
        System.setProperty("skyfi.telemetry", base + "/refuse");
        Run run = new Run(dir);
        run.run("tick 6000");
        assertTrue(run.until("skyfi telemetry", "Last report").contains("refused (HTTP 400)"));
        // With the site stopped, its port refuses connections, so the post fails with an
        // IOException and shows as no connection; the reload starts the reports again, so 6000
        // ticks bring one.
        site.stop(0);
        System.setProperty("skyfi.telemetry", base + "/report");
        run.run("reload", "tick 6000");
        assertTrue(run.until("skyfi telemetry", "Last report").contains("no connection"));
    }

    @Test
    void offOrNowhereMakesNoReports() throws Exception {
        System.setProperty("skyfi.telemetry", base + "/report");
        Run run = new Run(dir);
        // Turned off, telemetry makes no report, and no reports.jsonl is written.
        run.write("config.yml", "telemetry:\n  enabled: false\n");
        String off = run.run("skyfi reload", "tick 6000", "skyfi telemetry");
        assertTrue(off.contains("Telemetry is off") && off.contains("No report has been made yet."), off);
        assertFalse(new File(dir, "reports.jsonl").exists());
        // A blank property trims to empty, so endpoint gives null and there is nowhere to report
        // to.
        System.setProperty("skyfi.telemetry", " ");
        assertTrue(run.run("skyfi telemetry").contains("Telemetry has nowhere to report to."));
    }

    @Test
    void theMinecraftVersionIsTheBukkitVersionWithoutItsSuffix() {
        // Everything from the first dash on is dropped, and a version with no dash is kept whole.
        assertEquals("1.21.11", Telemetry.minecraftVersion("1.21.11-R0.1-SNAPSHOT"));
        assertEquals("1.21.4", Telemetry.minecraftVersion("1.21.4"));
    }
}
