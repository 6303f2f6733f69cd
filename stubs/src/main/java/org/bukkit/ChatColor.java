/*
 * Stand-in for the Bukkit API's chat colours: the one colour the plug-in names, and the
 * translation of '&' codes into section-sign codes.
 */
package org.bukkit;

/** A chat colour, written as a section sign and its code. */
public enum ChatColor {
    AQUA('b');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Each {@code alt} that stands before a colour or format code becomes a section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(alt)) + "([0-9a-fk-orA-FK-OR])",
                "\u00a7$1");
    }
}
