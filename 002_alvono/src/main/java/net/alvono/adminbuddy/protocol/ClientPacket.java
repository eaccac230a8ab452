package net.alvono.adminbuddy.protocol;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.io.ClientSession;

/**
 * Packets that can only be sent by clients and MUST be handled by the server not the client.
 *
 */
public interface ClientPacket {

    public void onServerReceive(DaemonCore daemon, ClientSession sender);

}
