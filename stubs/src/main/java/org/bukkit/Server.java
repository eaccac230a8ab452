// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    void broadcastMessage(String message);

    PluginManager getPluginManager();
}
