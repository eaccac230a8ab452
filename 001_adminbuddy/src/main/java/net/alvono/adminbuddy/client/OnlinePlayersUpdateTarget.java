/*
 * Receives online-player changes and summary data for the client's player list view.
 */
package net.alvono.adminbuddy.client;

import java.util.List;

public interface OnlinePlayersUpdateTarget {
    public void onPlayerLogin(String username);
    public void onPlayerDepart(String username, String reason);
    
    public void setMaxOnlinePlayers(int max);
    public void setCurrentOnlinePlayers(List<String> players);
}
