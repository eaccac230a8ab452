/*
 * A server-sent notice that a player left, carrying the player's name and reason; on the client it
 * calls the departure handler.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;

public class PlayerDepartPacket implements ServerPacket, Serializable {

    private final String playerName;
    private final PlayerDepartReason reason;

    public PlayerDepartPacket(String playerName, PlayerDepartReason reason) {
        this.playerName = playerName;
        this.reason = reason;
    }


    @Override
    public void onClientReceive(ClientCore client) {
        client.onPlayerDepart(this.playerName, this.reason);
    }

}
