/*
 * Subcommand that reports how many sessions are connected and prints each one's toString on its
 * own line, the same form KickClientCommand matches against. With no sessions, it prints a single
 * message instead.
 */
package net.alvono.adminbuddy.command;

import java.util.Set;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.ebcf.SubCommand;
import net.alvono.core.io.ClientSession;

import org.bukkit.command.CommandSender;

public class ListSessionCommand implements SubCommand {
    private final DaemonCore core;

    public ListSessionCommand(DaemonCore core) {
        this.core = core;
    }

    @Override
    public String getName() {
        return "list";
    }

    @Override
    public String getUsage() {
        return "list";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Set<ClientSession> sessions = core.getSessions();
        if(sessions.isEmpty()) {
            sender.sendMessage("No AdminBuddy sessions are connected.");
            return;
        }
        sender.sendMessage("AdminBuddy sessions (" + sessions.size() + "):");
        // Each line starts with one space, which must be trimmed before the name is passed to
        // kick.
        for(ClientSession s : sessions)
            sender.sendMessage(" " + s);
    }
}
