/*
 * A Bukkit command executor that dispatches on its first argument to a registered sub-command,
 * matching names case-insensitively, and passes the remaining arguments on. It always returns
 * true, so Bukkit never shows the command's own usage message.
 */
package net.alvono.core.ebcf;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Runs the sub-command named by the first argument; with none, or an unknown one, it shows the
 * usage of every sub-command.
 */
public class TreeCommandExecutor implements CommandExecutor {
    private final Map<String, SubCommand> subCommands;

    public TreeCommandExecutor() {
        subCommands = new LinkedHashMap<>();
    }

    public void add(SubCommand command) {
        // Names are stored in lower case, so "Kick" and "kick" clash and the later add replaces
        // the earlier one while keeping its place in the usage list.
        subCommands.put(command.getName().toLowerCase(), command);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        SubCommand sub = args.length == 0 ? null : subCommands.get(args[0].toLowerCase());
        if(sub == null) {
            sender.sendMessage("Usage:");
            for(SubCommand s : subCommands.values())
                sender.sendMessage("/" + label + " " + s.getUsage());
            return true;
        }
        // For "/ab kick Steve", args {kick, Steve} becomes {Steve}; with a single argument the
        // sub-command gets an empty array.
        sub.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }
}
