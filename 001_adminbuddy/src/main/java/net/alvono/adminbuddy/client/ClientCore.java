/*
 * Client-side controller connecting one server connection to the Swing UI and the user's
 * notifications. Outgoing actions (chat, online-player polls, auth code requests) are written to
 * the ConnectionManager as packet objects. Incoming events arrive through the on... and set...
 * methods and are forwarded to the chat and online-player targets, which must be set before the
 * first event because they are used without null checks. userSettings is the Host's own Properties
 * object, so settings read here are per host and setUsername persists through Host.save.
 */
package net.alvono.adminbuddy.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

import net.alvono.adminbuddy.client.gui.ChatMessage;
import net.alvono.adminbuddy.client.gui.HostMasterFrame;
import net.alvono.adminbuddy.protocol.ChatMessagePacket;
import net.alvono.adminbuddy.protocol.ClientRequestCodePacket;
import net.alvono.adminbuddy.protocol.ClientRequestOnlinePlayerSummaryPacket;
import net.alvono.adminbuddy.protocol.PlayerDepartReason;
import net.alvono.core.io.ConnectionManager;

public class ClientCore {

    /**
     * Classpath resource used when no custom sound is configured or the custom file cannot be
     * found.
     */
    private static final String EMBEDDED_NOTIFY_PATH = "/audio/notify.wav";
    
    private ChatUpdateTarget chatTarget;
    private OnlinePlayersUpdateTarget onlineUpdateTarget;
    private ConnectionManager connection;
    private Properties userSettings;
    /**
     * A single preloaded clip, stopped and rewound on every notification rather than reopened.
     */
    private Clip notification;
    private Host host;
    private HostMasterFrame masterFrame;

    public ClientCore(HostMasterFrame f, ConnectionManager connection, Host h) {
        masterFrame = f;
        this.connection = connection;
        host = h;
        userSettings = h.getConfig();
        // Picks the sound: notify.sound.file if set, otherwise the embedded clip; a missing custom
        // file also falls back to the embedded clip.
        String path = userSettings.getProperty("notify.sound.file", null);
        if(path == null)
            setNotificationSound(getClass().getResource(EMBEDDED_NOTIFY_PATH));
        else {
            try {
                setNotificationSound(new File(path));
            } catch(FileNotFoundException ex) {
                System.err.println("Couldn't load custom notification: " + ex);
                setNotificationSound(getClass().getResource(EMBEDDED_NOTIFY_PATH));
            }
        }
    }

    public void pushChatMessage(String message) throws IOException {
        connection.writeObject(new ChatMessagePacket(message));
    }

    public void onChatUpdate(ChatMessage msg) {
        chatTarget.addMessage(msg);
        // Settings are compared to the exact string "true", so any other value, such as "TRUE",
        // turns the watch off. Messages from the user's own name are skipped; if no username is
        // stored, getUsername returns null and every message counts as someone else's.
        if(userSettings.getProperty("watch.playerChat", "true").equals("true")
                && !msg.getPlayerName().equals(getUsername()))
            fireNotification(msg.toString());
    }

    public void setChatUpdateTarget(ChatUpdateTarget c) {
        chatTarget = c;
    }
    
    public void onPlayerLogin(String name) {
        chatTarget.addLoginMessage(name);
        // Both targets must be set before this call, or it throws NullPointerException.
        onlineUpdateTarget.onPlayerLogin(name);
        if(userSettings.getProperty("watch.playerLogin", "true").equals("true") && !name.equals(getUsername()))
            fireNotification(name + " joined.");
    }

    public void onPlayerDepart(String name, PlayerDepartReason reason) {
        chatTarget.addLogoutMessage(name, reason.name());
        onlineUpdateTarget.onPlayerDepart(name, reason.name());
        if(userSettings.getProperty("watch.playerLogout", "true").equals("true") && !name.equals(getUsername()))
            fireNotification(name + " left.");
    }
    
    public void fireNotification(String message) {
        //skip out early if they requested no popups while focused and it is focused
        if(userSettings.getProperty("notify.whileFocused", "false").equals("false") && masterFrame.isFocused())
            return;
        
        if(userSettings.getProperty("notify.sound", "true").equals("true")) {
            // Stopping and rewinding to frame 0 makes a repeated notification replay from the
            // start even if the previous one is still playing.
            notification.stop();
            notification.setFramePosition(0);
            notification.start();
        }
        if(userSettings.getProperty("notify.libnotify", "false").equals("true")) {
            try {
                // Desktop popup through the notify-send command; the transient hint asks the
                // notification server not to keep it in history. Only the exact value "true"
                // enables it.
                Runtime.getRuntime().exec(new String[] { "notify-send", "--hint=int:transient:1", message }, null);
            } catch (IOException ex) {
                Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public final void setNotificationSound(File f) throws FileNotFoundException {
        // Releases the previous clip's audio line before a new one is acquired.
        if(notification != null) {
            notification.stop();
            notification.close();
        }
        try {
            notification = AudioSystem.getClip();
            try (AudioInputStream sound = AudioSystem.getAudioInputStream(f)) {
                notification.open(sound);
            }
        } catch (FileNotFoundException ex) {
            // Rethrown so the constructor can fall back to the embedded sound; other audio
            // failures are only logged.
            throw ex;
        } catch (LineUnavailableException | IOException | UnsupportedAudioFileException ex) {
            Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Same as the File variant, but for classpath resources; failures are only logged, never
     * thrown.
     */
    public final void setNotificationSound(URL url) {
        if(notification != null) {
            notification.stop();
            notification.close();
        }
        try{
            notification = AudioSystem.getClip();
            try (AudioInputStream sound = AudioSystem.getAudioInputStream(url)) {
                notification.open(sound);
            }
        } catch (LineUnavailableException | IOException | UnsupportedAudioFileException ex) {
            Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getUsername() {
        return userSettings.getProperty("username");
    }
    
    public void setUsername(String username) {
        // Stored in the host config and saved at once, so the name survives restarts; a save
        // failure is only logged.
        userSettings.setProperty("username", username);
        try {
            host.save();
        } catch (IOException ex) {
            Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setOnlinePlayersUpdateTarget(OnlinePlayersUpdateTarget target) {
        onlineUpdateTarget = target;
    }

    public void setOnlinePlayers(List<String> online) {
        onlineUpdateTarget.setCurrentOnlinePlayers(online);
    }

    public void setMaxOnlinePlayers(int max) {
        onlineUpdateTarget.setMaxOnlinePlayers(max);
    }

    public void pollOnlinePlayers() {
        try {
            // The reply is expected to come back through setOnlinePlayers and setMaxOnlinePlayers.
            connection.writeObject(new ClientRequestOnlinePlayerSummaryPacket());
        } catch (IOException ex) {
            Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error polling server for state of online players.");
        }
    }

    public void requestAuthToken() {
        try {
            connection.writeObject(new ClientRequestCodePacket());
        } catch (IOException ex) {
            Logger.getLogger(ClientCore.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error requesting auth code from server.");
        }
    }

    public void acknowledgeKick(String reason) {
        // The modal dialog blocks until dismissed, and only then is the connection shut down.
        JOptionPane.showMessageDialog(masterFrame, "The server disconnected you with the reason: " + reason,
                "Server Intentionally Disconnected", JOptionPane.INFORMATION_MESSAGE);
        connection.shutdown();
    }

    public void onAuthTokenReceived(int token) {
        // The token is shown as a ready-to-run server command so the user can link this key to a
        // Minecraft name.
        JOptionPane.showMessageDialog(masterFrame, "Run this command on your server: /ab register " + token,
                "Auth Token", JOptionPane.INFORMATION_MESSAGE);
    }

    public void onChatRejected() {
        JOptionPane.showMessageDialog(masterFrame, "The server refused your chat message because this identity is not linked to a Minecraft name yet.\nUse \"Link to MC\" in Settings to link it.",
                "Message Rejected", JOptionPane.ERROR_MESSAGE);
    }
    
}
