/*
 * Subcommand a player runs in game with the token their AdminBuddy client obtained. It takes the
 * pending session for that token out of the daemon's map. It then records the session's public
 * key, in Base64, against the player's name in the given Properties.
 */
package net.alvono.adminbuddy.command;

import java.util.Properties;

import net.alvono.adminbuddy.daemon.AdminBuddyDaemon;
import net.alvono.core.crypto.Keys;
import net.alvono.core.ebcf.SubCommand;
import net.alvono.core.io.ClientSession;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Links the key of the session that asked for a token to the name of the player who runs
 * "/ab register &lt;token&gt;".
 */
public class RegisterPubkeyCommand implements SubCommand {
    private final AdminBuddyDaemon daemon;
    /**
     * The instance passed in, written in place; this class never saves it.
     */
    private final Properties pubkeyNameMappings;

    public RegisterPubkeyCommand(AdminBuddyDaemon daemon, Properties pubkeyNameMappings) {
        this.daemon = daemon;
        this.pubkeyNameMappings = pubkeyNameMappings;
    }

    @Override
    public String getName() {
        return "register";
    }

    @Override
    public String getUsage() {
        return "register <token>";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only a player can link an AdminBuddy key to their name.");
            return;
        }
        if(args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /ab " + getUsage());
            return;
        }
        int token;
        try {
            token = Integer.parseInt(args[0]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(ChatColor.RED + "The token must be a number.");
            return;
        }
        // The token is removed, not just looked up, so it works once: a second register with the
        // same token finds nothing and is reported as unknown.
        ClientSession session = daemon.getCore().getPendingKeyAssociationTokens().remove(token);
        if(session == null) {
            sender.sendMessage(ChatColor.RED + "Unknown token. Press \"Link to MC\" in AdminBuddy to get a new one.");
            return;
        }
        // Keyed by the public key, so each key maps to one name, and registering the same key
        // again replaces that name.
        pubkeyNameMappings.setProperty(Keys.getBASE64ForKey(session.getPublicKey()), sender.getName());
        sender.sendMessage(ChatColor.GREEN + "Your AdminBuddy key is now linked to " + sender.getName() + ".");
    }
}
