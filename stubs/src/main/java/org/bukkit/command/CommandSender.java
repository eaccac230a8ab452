// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);
}
