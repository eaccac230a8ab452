/*
 * A client request for an association token. The server creates a fresh token mapped to the
 * sending session and returns it in an AuthTokenPacket.
 */
package net.alvono.adminbuddy.protocol;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.io.ClientSession;

public class ClientRequestCodePacket implements ClientPacket, Serializable {

    @Override
    public void onServerReceive(DaemonCore daemon, ClientSession sender) {
        try {
            // The token is stored as pending before the reply is written, so it stays registered
            // even if sending fails.
            sender.getConnection().writeObject(new AuthTokenPacket(daemon.prepareNewAssociationToken(sender)));
        } catch(IOException ex) {
            System.err.println("Error sending association token to client.");
            Logger.getLogger(ClientRequestCodePacket.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
