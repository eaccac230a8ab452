// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only six colours; Bukkit's ChatColor defines many more.
     */
    GRAY('7'), DARK_GREEN('2'), RESET('r'), RED('c'), GREEN('a'), YELLOW('e');

    private static final Pattern CODE = Pattern.compile("\u00A7[0-9a-fk-orA-FK-OR]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
