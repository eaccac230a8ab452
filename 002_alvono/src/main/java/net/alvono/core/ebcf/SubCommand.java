package net.alvono.core.ebcf;

import org.bukkit.command.CommandSender;

/**
 * One named branch of a TreeCommandExecutor.
 */
public interface SubCommand {

    public String getName();

    public String getUsage();

    /**
     * @param args the words after the sub-command's name
     */
    public void execute(CommandSender sender, String[] args);
}
