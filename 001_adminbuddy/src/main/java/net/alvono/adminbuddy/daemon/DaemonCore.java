/*
 * Holds the live set of logged-in client sessions and broadcasts server packets to each of them
 * for chat, player logins and player departures. It also shows relayed chat in game and kicks
 * single sessions. Sessions enter through addNewClient and leave through the shutdown hook it
 * installs. A separate map ties random tokens to sessions for later association.
 */
package net.alvono.adminbuddy.daemon;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alvono.adminbuddy.client.gui.ChatMessage;
import net.alvono.adminbuddy.protocol.ChatUpdatePacket;
import net.alvono.adminbuddy.protocol.ClientKickPacket;
import net.alvono.adminbuddy.protocol.PlayerDepartPacket;
import net.alvono.adminbuddy.protocol.PlayerDepartReason;
import net.alvono.adminbuddy.protocol.PlayerLoginPacket;
import net.alvono.adminbuddy.protocol.ServerPacket;
import net.alvono.core.io.ClientSession;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * Core data processing class, and responder to push/pull queries.
 */
public class DaemonCore {
    private final Set<ClientSession> sessions;
    private final Map<Integer, ClientSession> pendingKeyAssociationTokens;
    
    public DaemonCore() {
        // The set is backed by ConcurrentHashMap, so broadcasts can iterate while sessions join or
        // disconnect on other threads without a ConcurrentModificationException.
        this.sessions = Sets.newSetFromMap(new ConcurrentHashMap<ClientSession, Boolean>());
        pendingKeyAssociationTokens = new HashMap<>();
    }
    
    public void addNewClient(final ClientSession session) {
        this.sessions.add(session);
        // The hook removes the session when its connection shuts down, so later broadcasts stop
        // reaching it.
        session.setShutdownHook(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                sessions.remove(session);
                System.out.println("Removed session " + session + " due to disconnect.");
                return null;
            }
        });
        
        
    }
    
    public void pushChatUpdate(String sender, String message) throws IOException {
        pushPacket(new ChatUpdatePacket(new ChatMessage(sender, message)));
    }
    
    public void displayChatMessage(String sender, String message) {
        // For sender admin and message hi, the line reads gray [, dark-green admin, gray ], reset,
        // then : hi.
        Bukkit.getServer().broadcastMessage(String.format("%s[%s%s%s]%s: %s", ChatColor.GRAY, ChatColor.DARK_GREEN, sender, ChatColor.GRAY, ChatColor.RESET, message));
    }
    
    public void pushPlayerDeparted(String playerName, PlayerDepartReason reason) throws IOException {
        pushPacket(new PlayerDepartPacket(playerName, reason));
    }
    
    private void pushPacket(ServerPacket p) throws IOException {
        for(ClientSession s : this.sessions) {
            try {
                // A write failure on one session is logged and the loop moves on, so the remaining
                // sessions still get the packet.
                s.getConnection().writeObject(p);
            } catch (IOException ex) {
                Logger.getLogger(DaemonCore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void pushPlayerLogin(String playerName) throws IOException {
        pushPacket(new PlayerLoginPacket(playerName));
    }
    
    public int prepareNewAssociationToken(ClientSession s) {
        SecureRandom gen = new SecureRandom();
        int token;
        do {
            // Tokens range from 0 to 999999999; a value already pending is drawn again, so each
            // token maps to a single session.
            token = gen.nextInt(1000000000);
        } while(this.pendingKeyAssociationTokens.containsKey(token));
            
        this.pendingKeyAssociationTokens.put(token, s);
        return token;
    }
    
    public Map<Integer, ClientSession> getPendingKeyAssociationTokens() {
        // Returns the live map rather than a copy, so callers that remove a used token change this
        // core's state.
        return pendingKeyAssociationTokens;
    }
    
    public Set<ClientSession> getSessions() {
        return sessions;
    }
    
    public void kickClient(ClientSession s, String reason) {
        try {
            s.getConnection().writeObject(new ClientKickPacket(reason));
        } catch (IOException ex) {
            Logger.getLogger(DaemonCore.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error sending client kick packet.");
        }
        // The connection is shut down even when sending the kick packet failed.
        s.getConnection().shutdown();
    }
}
