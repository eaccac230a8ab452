/*
 * A client-sent chat line that the server shows in-game and relays to every session, provided the
 * sender has a username. Senders without a username get a rejection packet instead.
 */
package net.alvono.adminbuddy.protocol;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.io.ClientSession;

public class ChatMessagePacket implements ClientPacket, Serializable{
    private final String message;

    public ChatMessagePacket(String message) {
        // Trimmed once at construction, so every receiver sees the same text.
        this.message = message.trim();
    }

    @Override
    public void onServerReceive(DaemonCore daemon, ClientSession client) {
        // No username means the sender is not linked to a name, so nothing is shown or relayed.
        if(client.getUsername() == null) {
            try {
                client.getConnection().writeObject(new ClientChatRejectionPacket());
                return;
            } catch(IOException ex) {
                Logger.getLogger(ChatMessagePacket.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        }

        daemon.displayChatMessage(client.getUsername(), message);

        try {
            // The relay goes to all sessions, including the sender.
            daemon.pushChatUpdate(client.getUsername(), message);
        } catch(IOException ex) {
            Logger.getLogger(ChatMessagePacket.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
