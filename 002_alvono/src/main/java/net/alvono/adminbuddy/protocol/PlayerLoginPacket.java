/*
 * A server-sent notice that a player logged in; on the client it calls the login handler with the
 * player's name.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;

public class PlayerLoginPacket implements ServerPacket, Serializable{

    private final String playerName;

    public PlayerLoginPacket(String playerName) {
        this.playerName = playerName;
    }
    
    @Override
    public void onClientReceive(ClientCore client) {
        client.onPlayerLogin(playerName);
    }
}
