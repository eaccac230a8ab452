/*
 * Runs a TCP server thread that admits remote admin clients over two separate connections. The
 * first connection opens with byte 0. On it the server trades public keys, checks the client's key
 * against the authorized set, assigns a numeric session id and sends an AES session key wrapped
 * for that client, then closes. The second connection opens with byte 1 and that id. The server
 * looks up the stored key, wraps the socket in encrypted object streams and hands a ClientSession
 * to the shared DaemonCore, whose packet listener routes incoming ClientPackets back into that
 * core. terminate stops the accept loop and waits for run to signal that it has ended.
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
import java.util.Properties;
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
import net.alvono.core.crypto.EncryptedSecretKey;
import net.alvono.core.crypto.Keys;
import net.alvono.core.io.ClientSession;
import net.alvono.core.io.PacketReceiveListener;

public class AdminBuddyDaemon extends Thread {
    private static final int HANDSHAKE_TIMEOUT_MILLIS = 10000;
    /**
     * Classes that a serialized JDK public key is made of: such keys travel as a KeyRep holding
     * its Type enum and the encoded bytes, so the handshake refuses any other class before it is
     * loaded.
     */
    private static final Set<String> PUBLIC_KEY_CLASSES = new HashSet<>(Arrays.asList(
            "java.security.KeyRep", "java.security.KeyRep$Type", "java.lang.Enum", "[B"));
    private volatile boolean shutdown;
    private ServerSocket socket;
    private final int port;
    private final DaemonCore core;
    private final PublicKey serverPubkey;
    private final PrivateKey serverPrivateKey;
    /**
     * Maps a session id to its AES key; a code-0 handshake adds the entry and a code-1 join
     * removes it, so the stored key is handed out for one join.
     */
    private final Map<Integer, SecretKey> sessions;
    /**
     * Maps a session id to the client's public key; unlike sessions, these entries stay after the
     * join.
     */
    private final Map<Integer, PublicKey> pubKeys;
    /**
     * Checked with contains, so a client's key must equal one of these keys to be admitted.
     */
    private final Set<PublicKey> authKeys;
    private final Properties pubkeyNameMappings;
    
    /**
     * Starts at 0 and is read and bumped only inside setupClient, which runs on the accepting
     * thread.
     */
    private int nextClientId;
    private final int serverKeyLength;
    private final int sessionKeyLength;
    
    public AdminBuddyDaemon(int port,
            Properties pubkeyNameMappings,
            KeyPair pair,
            Set<PublicKey> authKeys,
            int serverKeyLength,
            int sessionKeyLength) {
        
        
        this.sessions = new ConcurrentHashMap<>();
        this.pubKeys = new ConcurrentHashMap<>();
        this.authKeys = authKeys;
        shutdown = false;
        this.port = port;
        core = new DaemonCore();
        nextClientId = 0;
        
        this.pubkeyNameMappings = pubkeyNameMappings;
        this.serverKeyLength = serverKeyLength;
        this.sessionKeyLength = sessionKeyLength;

        serverPrivateKey = pair.getPrivate();
        serverPubkey = pair.getPublic();
    }
    
    @Override
    public void run() {
        try {
            socket = new ServerSocket(port);
        } catch (IOException ex) {
            Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error creating socket.");
            return;
        }
        
        //main app loop (accepting clients)
        while(!shutdown) {
            Socket client;
            try {
                // Closing the socket in terminate makes accept throw; the loop then continues and
                // exits because shutdown is already set.
                client = socket.accept();
            } catch (IOException ex) {
                System.err.println("Socket closing.");
                continue;
            }
            try {
                // Each handshake read is bounded to 10 seconds, so a silent client fails with an
                // IOException and is closed below instead of stalling the loop that accepts
                // everyone else.
                client.setSoTimeout(HANDSHAKE_TIMEOUT_MILLIS);
                setupClient(client);
            } catch (IOException | ClassNotFoundException | ClassCastException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | ShortBufferException | SignatureException ex) {
                // A handshake failure drops only this client; the loop keeps accepting others.
                Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
                try {
                    client.close();
                } catch (IOException closeEx) {
                    Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, closeEx);
                }
            }
        }
        
        synchronized(this) {
            // Wakes terminate, which waits on this same monitor.
            this.notifyAll();
        }
    }
    
    public void terminate(long millisToWait) throws InterruptedException, IOException {
        this.shutdown = true;
        this.socket.close();
        
        synchronized(this) {
            // Returns once run has notified or after millisToWait has passed; a value of 0 waits
            // with no limit.
            this.wait(millisToWait);
        }
    }
    
    /**
     * Synchronized on the daemon, so concurrent callers going through this method push chat
     * updates one at a time.
     */
    public synchronized void pushChatUpdate(String sender, String message) {
        try {
            this.core.pushChatUpdate(sender, message);
        } catch (IOException ex) {
            Logger.getLogger(AdminBuddyDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public DaemonCore getCore() {
        return core;
    }
    
    private void setupClient(Socket s) throws IOException, ClassNotFoundException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, ShortBufferException, SignatureException {
        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();
    
        // The first byte selects the step: 0 starts a new handshake and 1 joins a negotiated
        // session. A -1 from a stream closed early falls into the default branch.
        final int code = is.read();
        
        ObjectOutputStream oos;
        ObjectInputStream ois;
        int sessionId;
        switch(code) {
            case 0: //handshake for a new session
                // The output stream is built first so its header goes out before the input
                // stream's constructor blocks reading the client's header.
                oos = new ObjectOutputStream(os);
                ois = new ObjectInputStream(is) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if(!PUBLIC_KEY_CLASSES.contains(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "Not part of a public key.");
                        return super.resolveClass(desc);
                    }
                };

                //send agreed upon key lengths
                oos.writeInt(sessionKeyLength);
                oos.writeInt(serverKeyLength);
                oos.flush();

                // A true reply from the client ends the handshake here, before any key is
                // exchanged.
                boolean abort = ois.readBoolean();
                if(abort) {
                    s.close();
                    return;
                }

                //send server pubkey
                oos.writeObject(serverPubkey);

                //receive client pubkey
                PublicKey clientPubkey = (PublicKey) ois.readObject();
                // A refused client receives -1. An authorized client receives the next counter
                // value, which goes out together with the wrapped key at the next flush.
                if(!authKeys.contains(clientPubkey)) {
                    System.out.println("Rejecting client: pubkey not authorized. (IP: " + s.getInetAddress() + ").");
                    sessionId = -1;
                    oos.writeInt(sessionId);
                    oos.flush();
                    s.close();
                    return;
                } else {
                    sessionId = nextClientId;
                    nextClientId++;
                    oos.writeInt(sessionId);
                }

                //create session key and send
                SecretKey sessionKey = Keys.newAESKey(sessionKeyLength);
                // Built from the session key, the client's public key and the server's private
                // key; only this wrapped form is written to the client.
                EncryptedSecretKey wrapped = new EncryptedSecretKey(sessionKey, clientPubkey, serverPrivateKey);
                oos.writeObject(wrapped);
                oos.flush();

                // The key is stored only after it has been sent. The socket then closes, and the
                // client comes back with code 1 and this id.
                sessions.put(sessionId, sessionKey);
                pubKeys.put(sessionId, clientPubkey);
                s.close();
                break;
            case 1: //join a previously negotiated session
                // The id arrives as four raw bytes, not through an object stream.
                sessionId = readInt(is);
                sessionKey = sessions.get(sessionId);
                clientPubkey = pubKeys.get(sessionId);
                
                oos = Keys.getEncryptedObjectOutputStream(sessionKey, os);
                ois = Keys.getEncryptedObjectInputStream(sessionKey, is);
                
                final ClientSession client = new ClientSession(
                        s,
                        clientPubkey,
                        sessionKey,
                        pubkeyNameMappings);
                
                // Clears the handshake timeout so that reads on an idle, logged-in session block
                // indefinitely instead of failing after 10 seconds.
                s.setSoTimeout(0);
                client.initChannels(oos, ois);
                // Every object received on this session is cast to ClientPacket and run against
                // the core together with this session.
                client.setPacketListener(new PacketReceiveListener() {
                    @Override
                    public void onPacketReceive(Object data) {
                        ((ClientPacket) data).onServerReceive(core, client);
                    }
                    
                });
                
                System.out.println(client + " logged in via AdminBuddy.");
                core.addNewClient(client);
                // After this, a second join with the same id finds no key in sessions, while
                // pubKeys still holds the client's key.
                sessions.remove(sessionId);
                break;
            default:
                System.err.println("Invalid status code: " + s.getInetAddress() + " (code was: " + code + ").");
                s.close();
        }
    }

    /**
     * Reads exactly four bytes as a big-endian int: the bytes 00 00 01 02 give 258. readFully
     * throws EOFException if the stream ends first.
     */
    private static int readInt(InputStream is) throws IOException {
        byte[] rawInt = new byte[4];
        new DataInputStream(is).readFully(rawInt);
        return ByteBuffer.wrap(rawInt).getInt();
    }

    public KeyPair getServerKeys() {
        // Rebuilds a pair from the two halves that are kept in separate fields.
        return new KeyPair(serverPubkey, serverPrivateKey);
    }
}
