/*
 * Takes a snapshot of the online players' names and the maximum player count when it is
 * constructed, so building one needs a live Bukkit server. After serialization the client copies
 * both values into its client core. The list is filled once and never refreshed, so it shows the
 * server as it was at construction.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import net.alvono.adminbuddy.client.ClientCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Built on the server: the names of the players online and the server's maximum.
 */
public class OnlinePlayerSummaryPacket implements ServerPacket, Serializable {

    private final ArrayList<String> onlinePlayers;
    private final int maxPlayers;

    public OnlinePlayerSummaryPacket() {
        onlinePlayers = new ArrayList<>();
        for(Player p : Bukkit.getServer().getOnlinePlayers())
            onlinePlayers.add(p.getName());
        maxPlayers = Bukkit.getServer().getMaxPlayers();
    }

    @Override
    public void onClientReceive(ClientCore client) {
        client.setOnlinePlayers(onlinePlayers);
        client.setMaxOnlinePlayers(maxPlayers);
    }

}
