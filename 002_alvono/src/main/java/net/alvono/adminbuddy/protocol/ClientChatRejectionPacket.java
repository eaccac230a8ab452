/*
 * A packet with no fields; its arrival makes the client core run its chat-rejection handler.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;

public class ClientChatRejectionPacket implements ServerPacket, Serializable {

    @Override
    public void onClientReceive(ClientCore client) {
        client.onChatRejected();
    }

}
