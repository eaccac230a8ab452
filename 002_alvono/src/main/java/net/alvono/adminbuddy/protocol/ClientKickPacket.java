/*
 * Carries a reason text from the server; on receipt the client core acknowledges the kick with
 * that reason.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;

public class ClientKickPacket implements ServerPacket, Serializable {

    private final String reason;

    public ClientKickPacket(String reason) {
        this.reason = reason;
    }

    @Override
    public void onClientReceive(ClientCore client) {
        client.acknowledgeKick(reason);
    }

}
