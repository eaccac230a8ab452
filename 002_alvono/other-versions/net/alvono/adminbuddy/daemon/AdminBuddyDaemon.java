/*
 * Runs a TCP listener thread that gives authorized clients an encrypted session over two
 * connections. On the first connection (status byte 0), the daemon swaps public keys through a
 * filtered object stream and checks the client key's Base64 form against the name mappings. If it
 * is listed, the daemon sends back a session id and a session key wrapped for that client, parks
 * both in the shared maps, and closes the socket. On the second connection (status byte 1), the
 * client names that id, and the stored key opens encrypted streams for a ClientSession that is
 * handed to the DaemonCore. terminate stops the accept loop and waits for run to signal that it
 * has finished.
 */
package net.alvono.adminbuddy.daemon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import net.alvono.adminbuddy.protocol.ClientPacket;
import net.alvono.adminbuddy.shaded.net.alvono.core.crypto.EncryptedSecretKey;
import net.alvono.adminbuddy.shaded.net.alvono.core.crypto.Keys;
import net.alvono.adminbuddy.shaded.net.alvono.core.io.ClientSession;
import net.alvono.adminbuddy.shaded.net.alvono.core.io.PacketReceiveListener;

import org.bukkit.configuration.file.FileConfiguration;

public class AdminBuddyDaemon extends Thread {
    /**
     * Applies only during the handshake; each blocking read gives up after 10 seconds with a
     * SocketTimeoutException, which is an IOException, so run closes the socket.
     */
    private static final int HANDSHAKE_TIMEOUT_MILLIS = 10000;
    /**
     * Class names the key-exchange stream may resolve: the KeyRep form that standard keys
     * serialize to, its Type enum, Enum, and a byte array. Any other class is refused before it is
     * loaded.
     */
    private static final Set<String> PUBLIC_KEY_CLASSES = new HashSet<>(Arrays.asList(
            "java.security.KeyRep", "java.security.KeyRep$Type", "java.lang.Enum", "[B"));
    /**
     * Volatile so that the accept loop sees a flag set by terminate on another thread.
     */
    private volatile boolean shutdown;

    private ServerSocket socket;
    private final int port;

    private final DaemonCore core;

    //Keys
    private final PublicKey serverPubkey;
    private final PrivateKey serverPrivateKey;
    /**
     * Keyed by session id from the first connection until the second connection claims it; the
     * entry is removed once a ClientSession is built.
     */
    private final Map<Integer, SecretKey> sessions;
    /**
     * Client public key for each session id, read again when the session connects.
     */
    private final Map<Integer, PublicKey> pubKeys;
    private final FileConfiguration pubkeyNameMappings;
    /**
     * Counts up from 0 and is only touched by the accept thread inside setupClient.
     */
    private int nextClientId;
    private final int serverKeyLength;
    private final int sessionKeyLength;

    public AdminBuddyDaemon(int port, FileConfiguration pubkeyNameMappings, KeyPair pair, int serverKeyLength, int sessionKeyLength) {
        this.sessions = new ConcurrentHashMap<>();
        this.pubKeys = new ConcurrentHashMap<>();
        this.shutdown = false;

        this.port = port;
        this.core = new DaemonCore();
        this.nextClientId = 0;
        this.pubkeyNameMappings = pubkeyNameMappings;
        this.serverKeyLength = serverKeyLength;
        this.sessionKeyLength = sessionKeyLength;

        this.serverPrivateKey = pair.getPrivate();
        this.serverPubkey = pair.getPublic();
    }

    @Override
    public void run() {
        try {
            // If binding fails, the thread ends without entering the loop and without calling
            // notifyAll.
            socket = new ServerSocket(port);
        } catch(IOException ex) {
            Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error creating socket.");
            return;
        }

        // Clients are handled one at a time on this thread, so a slow handshake delays the next
        // accept for up to the read timeout.
        while(!shutdown) {
            Socket client;
            try {
                // After terminate closes the server socket, accept throws; continue re-checks
                // shutdown, which is already true, so the loop exits.
                client = socket.accept();
            } catch(IOException ex) {
                System.err.println("Socket closing.");
                continue;
            }

            try {
                // The timeout is set before any read, so a client that connects and sends nothing
                // cannot block the loop forever.
                client.setSoTimeout(HANDSHAKE_TIMEOUT_MILLIS);
                setupClient(client);
            } catch(IOException | ClassNotFoundException | ClassCastException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | ShortBufferException | SignatureException ex) {
                Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
                try {
                    client.close();
                } catch(IOException closeEx) {
                    Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, closeEx);
                }
            }
        }

        // Wakes terminate, which waits on this same monitor.
        synchronized(this) {
            notifyAll();
        }
    }

    /**
     * Sets the flag before closing the socket so that the accept failure it causes ends the loop.
     * Returns once run notifies or after millisToWait, whichever comes first.
     */
    public void terminate(long millisToWait) throws InterruptedException, IOException {
        this.shutdown = true;
        this.socket.close();
        synchronized(this) {
            wait(millisToWait);
        }
    }

    /**
     * Broadcasts one chat line to every connected session; send errors are logged rather than
     * thrown.
     */
    public synchronized void pushChatUpdate(String sender, String message) {
        try {
            core.pushChatUpdate(sender, message);
        } catch(IOException ex) {
            Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public DaemonCore getCore() {
        return core;
    }

    /**
     * Reads a single status byte and branches on it: 0 is key exchange, 1 is session login, and
     * anything else is refused. Exceptions propagate to run, which closes the socket.
     */
    private void setupClient(Socket s) throws IOException, ClassNotFoundException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, ShortBufferException, SignatureException {
        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();
        // read returns -1 at end of stream, which falls into the default branch.
        int code = is.read();

        switch(code) {
            case 0:
                // ObjectInputStream's constructor reads the peer's stream header, so the client
                // must send one before anything below can proceed.
                ObjectOutputStream oos = new ObjectOutputStream(os);
                ObjectInputStream ois = new ObjectInputStream(is) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Resolution is checked for every class in the stream, so a client key
                        // object that uses any other class throws InvalidClassException and ends
                        // the handshake.
                        if(!PUBLIC_KEY_CLASSES.contains(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "Not part of a public key.");
                        return super.resolveClass(desc);
                    }
                };

                //Send the length of the key
                oos.writeInt(sessionKeyLength);
                // The two lengths go first so the client can decide to abort before any key is
                // sent.
                oos.writeInt(serverKeyLength);
                oos.flush();

                //check for rejection
                boolean abort = ois.readBoolean();
                // true from the client means it declined the offered key lengths; nothing further
                // is sent.
                if(abort) {
                    s.close();
                    return;
                }

                //send pubkey
                oos.writeObject(serverPubkey);

                //read in the client's pubkey
                PublicKey clientPubkey = (PublicKey) ois.readObject();

                int sessionId;

                // Authorization is by presence of the key's Base64 text among the keys of the
                // mappings configuration.
                if(pubkeyNameMappings.contains(Keys.getBASE64ForKey(clientPubkey))) {
                    //Choose an session ID
                    sessionId = nextClientId;
                    nextClientId++;

                    //send the session id
                    oos.writeInt(sessionId);

                    //generate a new session key
                    SecretKey sessionKey = Keys.newAESKey(sessionKeyLength);

                    //wrap the session key
                    EncryptedSecretKey wrapped = new EncryptedSecretKey(sessionKey, clientPubkey, serverPrivateKey);

                    //send the wrapped session key
                    oos.writeObject(wrapped);
                    oos.flush();

                    //store the session key and other information
                    sessions.put(sessionId, sessionKey);
                    pubKeys.put(sessionId, clientPubkey);

                    // Closes this handshake connection; the session itself arrives on a new
                    // socket.
                    s.close();

                } else {
                    System.out.println("Rejecting client: pubkey not authorized. (IP: " + s.getInetAddress() + ").");
                    //send the session id
                    sessionId = -1;
                    // -1 tells the client it was refused, since real ids start at 0.
                    oos.writeInt(sessionId);
                    oos.flush();
                    s.close();
                    return;
                }

                break;
            case 1:
                // Four raw big-endian bytes, read without any object stream header.
                sessionId = readInt(is);

                SecretKey sessionKey = sessions.get(sessionId);
                clientPubkey = pubKeys.get(sessionId);

                // Both streams are encrypted with the session key stored for this id during key
                // exchange.
                oos = Keys.getEncryptedObjectOutputStream(sessionKey, os);
                ois = Keys.getEncryptedObjectInputStream(sessionKey, is);

                ClientSession client = new ClientSession(s, clientPubkey, sessionKey, pubkeyNameMappings);
                // The handshake timeout is cleared so the long-lived session can stay idle without
                // being dropped.
                s.setSoTimeout(0);
                client.initChannels(s, oos, ois);
                // Every object read from the session is cast to ClientPacket and runs its
                // server-side handler with the core and this session.
                client.setPacketListener(new PacketReceiveListener() {
                    @Override
                    public void onPacketReceive(Object data) {
                        ((ClientPacket) data).onServerReceive(core, client);
                    }
                });

                System.out.println(client + " logged in via AdminBuddy.");

                core.addNewClient(client);

                // Removing the key means the same id cannot be used to log in a second time.
                sessions.remove(sessionId);
                break;
            default:
                System.err.println("Invalid status code: " + s.getInetAddress() + " (code was: " + code + ").");
                s.close();
                break;

        }
    }

    /**
     * Reads exactly four bytes, or throws EOFException if the stream ends first. DataInputStream
     * does not buffer, so nothing beyond those bytes is consumed from is. Example: bytes 00 00 01
     * 02 give 258.
     */
    private static int readInt(InputStream is) throws IOException {
        byte[] rawInt = new byte[4];
        new DataInputStream(is).readFully(rawInt);
        return ByteBuffer.wrap(rawInt).getInt();
    }

    /**
     * Returns a new KeyPair object built from the held keys.
     */
    public KeyPair getServerKeys() {
        return new KeyPair(serverPubkey, serverPrivateKey);
    }

}
