// Stand-in for the Bukkit API (not the real server): only the colour-stripping helper is used.
package org.bukkit;

import java.util.regex.Pattern;

/** Chat colour helpers. */
public enum ChatColor {
    ;

    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");

    /** Removes all {@code §x} colour and format codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
