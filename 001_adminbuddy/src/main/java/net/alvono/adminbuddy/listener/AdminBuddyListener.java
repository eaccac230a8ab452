/*
 * Bukkit event handlers that forward player logins, kicks, quits and chat to the DaemonCore, which
 * broadcasts each one as a packet to every connected admin session. A failed push is printed and
 * swallowed, so the game event itself still goes ahead.
 */
package net.alvono.adminbuddy.listener;

import java.io.IOException;

import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.adminbuddy.protocol.PlayerDepartReason;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 *Listens to events in-game, and relays them to the daemon.
 */
public class AdminBuddyListener implements Listener {
    private DaemonCore core;
    
    public AdminBuddyListener(DaemonCore core) {
        this.core = core;
    }
    
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent e) {
        // Logins whose result is anything other than ALLOWED are not reported to clients.
        if(e.getResult() != PlayerLoginEvent.Result.ALLOWED)
            return;
        try {
            core.pushPlayerLogin(e.getPlayer().getName());
        } catch (IOException ex) {
            System.err.println("Error pushing packet");
            ex.printStackTrace(System.out);
        }
    }
    
    @EventHandler
    public void onPlayerKicked(PlayerKickEvent e) {
        try {
            // A kicked player who is also banned is reported as BAN; any other kick is reported as
            // KICK.
            core.pushPlayerDeparted(e.getPlayer().getName(), e.getPlayer().isBanned() ? PlayerDepartReason.BAN : PlayerDepartReason.KICK);
        } catch (IOException ex) {
            System.err.println("Error pushing packet");
            ex.printStackTrace(System.out);
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        try {
            core.pushPlayerDeparted(e.getPlayer().getName(), PlayerDepartReason.LOGOUT);
        } catch (IOException ex) {
            System.err.println("Error pushing packet");
            ex.printStackTrace(System.out);
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        // This chat event can fire off the main server thread; the core's concurrent session set
        // lets it broadcast from there.
        try {
            core.pushChatUpdate(e.getPlayer().getName(), e.getMessage());
        } catch (IOException ex) {
            System.err.println("Error pushing packet");
            ex.printStackTrace(System.out);
        }
    }
}
