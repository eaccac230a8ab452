/*
 * A server-sent packet carrying one chat message; on the client it is passed to the chat update
 * handler.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.gui.ChatMessage;

public class ChatUpdatePacket implements ServerPacket, Serializable {

    private final ChatMessage message;

    public ChatUpdatePacket(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void onClientReceive(ClientCore client) {
        client.onChatUpdate(message);
    }

}
