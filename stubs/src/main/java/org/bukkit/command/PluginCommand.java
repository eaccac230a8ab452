// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String[] args) {
        return executor != null && executor.onCommand(sender, this, getName(), args);
    }
}
