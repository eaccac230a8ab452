package net.alvono.adminbuddy.protocol;

import net.alvono.adminbuddy.client.ClientCore;

/**
 * Packets that can only be sent by the server and MUST be handled by the client.
 */
public interface ServerPacket {

    public void onClientReceive(ClientCore client);

}
