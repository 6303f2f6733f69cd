/*
 * Test helper: the stand-in server with Skyfi from target/classes, in a folder of the test's own,
 * driven by console lines; what it prints is kept for the tests to read.
 */
package fyi.coolapps.skyfi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;

import stubs.Console;

/** A stand-in server running Skyfi. */
final class Run {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final File folder;
    private final Console console;
    private int read;

    /** Starts it in {@code folder}, with the server's options; updates and telemetry reach nothing unless a test says. */
    Run(File folder, String... options) {
        this.folder = folder;
        System.setProperty("skyfi.telemetry", System.getProperty("skyfi.telemetry", ""));
        System.setProperty("skyfi.updates", System.getProperty("skyfi.updates", "http://127.0.0.1:1/"));
        Server.out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        String[] args = new String[options.length + 1];
        args[0] = "target/classes";
        System.arraycopy(options, 0, args, 1, options.length);
        console = new Console(folder, args);
    }

    /** Runs console lines and gives all printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        synchronized (Server.class) {
            String all = printed.toString(StandardCharsets.UTF_8);
            String fresh = all.substring(read);
            read = all.length();
            return fresh;
        }
    }

    /** Runs a line again and again, for up to 10 s, until {@code text} is printed (work off the main thread). */
    String until(String line, String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 200 && seen.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            seen.append(run(line));
        }
        return seen.toString();
    }

    /** Writes a file of the plugin's folder. */
    void write(String name, String text) throws IOException {
        Files.writeString(file(name).toPath(), text);
    }

    File file(String name) {
        return new File(folder, "plugins/Skyfi/" + name);
    }
}
