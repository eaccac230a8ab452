package net.alvono.core.io;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.PublicKey;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;

import net.alvono.core.crypto.Keys;

/**
 * The server's side of one connected client. The name of the client is looked up by its public
 * key in the shared mapping of Base64 public keys to player names.
 */
public class ClientSession {
    private final Socket socket;
    private final PublicKey publicKey;
    private final Properties pubkeyNameMappings;
    private ConnectionManager connection;

    public ClientSession(Socket socket, PublicKey publicKey, SecretKey sessionKey, Properties pubkeyNameMappings) {
        this.socket = socket;
        this.publicKey = publicKey;
        this.pubkeyNameMappings = pubkeyNameMappings;
    }

    public void initChannels(ObjectOutputStream oos, ObjectInputStream ois) {
        connection = new ConnectionManager(oos, ois);
        connection.startListenThread();
    }

    public void setPacketListener(PacketReceiveListener listener) {
        connection.setPacketListener(listener);
    }

    public void setShutdownHook(Callable<?> hook) {
        connection.setShutdownHook(hook);
    }

    public ConnectionManager getConnection() {
        return connection;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the player name linked to this session's key, or null when it is not linked yet
     */
    public String getUsername() {
        return pubkeyNameMappings.getProperty(Keys.getBASE64ForKey(publicKey));
    }

    @Override
    public String toString() {
        String address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        String username = getUsername();
        return username == null ? address : username + "@" + address;
    }
}
