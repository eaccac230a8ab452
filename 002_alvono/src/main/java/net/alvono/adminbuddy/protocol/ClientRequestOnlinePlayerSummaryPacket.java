/*
 * A client request for a summary of online players. The server answers the sender alone with a new
 * OnlinePlayerSummaryPacket, and a send failure is logged.
 */
package net.alvono.adminbuddy.protocol;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.io.ClientSession;

public class ClientRequestOnlinePlayerSummaryPacket implements ClientPacket, Serializable {

    @Override
    public void onServerReceive(DaemonCore daemon, ClientSession sender) {
        try {
            sender.getConnection().writeObject(new OnlinePlayerSummaryPacket());
        } catch(IOException ex) {
            System.err.println("Error handling client request for player summary.");
            Logger.getLogger(ClientRequestOnlinePlayerSummaryPacket.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
