/*
 * Subcommand that finds a connected session by its printed name and kicks it. The reason is either
 * the words after the name or a default naming the sender.
 */
package net.alvono.adminbuddy.command;

import java.util.Arrays;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.ebcf.SubCommand;
import net.alvono.core.io.ClientSession;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Kicks the session named as "/ab list" shows it.
 */
public class KickClientCommand implements SubCommand {
    private final DaemonCore core;

    public KickClientCommand(DaemonCore core) {
        this.core = core;
    }

    @Override
    public String getName() {
        return "kick";
    }

    @Override
    public String getUsage() {
        return "kick <session> [reason...]";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage: /ab " + getUsage());
            return;
        }
        // Example: "kick s Too loud" gives the reason "Too loud"; "kick s" alone gives "Kicked by
        // " followed by the sender's name.
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "Kicked by " + sender.getName() + ".";
        for(ClientSession s : core.getSessions()) {
            // Names are compared exactly as toString prints them, so text copied from "/ab list"
            // matches; only the first match is kicked.
            if(s.toString().equals(args[0])) {
                core.kickClient(s, reason);
                sender.sendMessage("Kicked " + args[0] + ".");
                return;
            }
        }
        sender.sendMessage(ChatColor.RED + "No AdminBuddy session named " + args[0] + ". See /ab list.");
    }
}
