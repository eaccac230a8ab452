/*
 * Receives chat, login and logout events for display in the client's chat view.
 */
package net.alvono.adminbuddy.client;

import net.alvono.adminbuddy.client.gui.ChatMessage;

public interface ChatUpdateTarget {

    public void addMessage(ChatMessage chatMessage);
    public void addLoginMessage(String username);
    public void addLogoutMessage(String username, String reason);
    
}
