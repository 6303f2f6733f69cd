/*
 * Builds the plugin's startup banner in a multi-line art form and a one-line form, and decides
 * from the standard output encoding whether the one-line form may use a middle dot instead of an
 * ASCII bar.
 */
package fyi.coolapps.skyfi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The startup banner.
 *
 * <p>A console that uses UTF-8 gets a middle-dot divider in the one-line banner; any other gets
 * plain ASCII.
 */
final class Banner {

    private Banner() {
    }

    /** The multi-line banner art, with the version in it. */
    static String art(String version) {
        return "\n      .      *        .       .   *\n"
                + "   *     .        .      *          .\n"
                + "        .    *  .    \\     .   *       S K Y F I\n"
                + "    .        .        \\  .             v" + version + " - Free"
                + " - maker.example\n"
                + "  *    .   .     *     *      .     .\n"
                + "     .         .    .       *    .";
    }

    /** The one-line banner, divided by whatever glyph fits the console. */
    static String line(String version, boolean utf8) {
        // For version 1.2 and utf8 true this gives Skyfi v1.2 · Free · followed by the host name;
        // with false, each dot becomes a bar.
        String divider = utf8 ? " \u00b7 " : " | ";
        return "Skyfi v" + version + divider + "Free" + divider + "maker.example";
    }

    /** True when standard output is encoded as UTF-8, so the middle dot can print. */
    static boolean consoleIsUtf8() {
        String declared = System.getProperty("stdout.encoding");
        // The stdout.encoding property wins; sun.stdout.encoding is consulted only when it is
        // unset or blank.
        if (declared == null || declared.trim().isEmpty()) {
            declared = System.getProperty("sun.stdout.encoding");
        }
        try {
            // With neither property set, the JVM default charset decides; an unknown or malformed
            // name throws from Charset.forName and lands in the catch, which gives the ASCII
            // divider.
            Charset console = declared != null && !declared.trim().isEmpty()
                    ? Charset.forName(declared.trim())
                    : Charset.defaultCharset();
            return StandardCharsets.UTF_8.equals(console);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
