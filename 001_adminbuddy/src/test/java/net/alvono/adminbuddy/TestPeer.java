/*
 * Connects to the daemon in two steps and turns the server's packets into text events a test can
 * read. The first socket sends type byte 0, trades public keys and receives a session id plus a
 * session key encrypted for this identity. The second socket sends type byte 1 and that id, then
 * wraps itself in object streams encrypted with the session key. A ClientCore subclass built in
 * join records each callback as one line in events, and next hands those lines out in arrival
 * order.
 */
package net.alvono.adminbuddy;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.Host;
import net.alvono.adminbuddy.client.gui.ChatMessage;
import net.alvono.adminbuddy.protocol.PlayerDepartReason;
import net.alvono.adminbuddy.protocol.ServerPacket;
import net.alvono.core.crypto.EncryptedSecretKey;
import net.alvono.core.crypto.Keys;
import net.alvono.core.io.ConnectionManager;
import net.alvono.core.io.PacketReceiveListener;

/**
 * A desktop client for the server tests: it speaks the handshake as ConnectionFrame does and
 * records what the server's packets ask of its ClientCore.
 */
class TestPeer {
    /**
     * The connection's listen thread fills this queue and the test thread drains it, so it must be
     * a thread-safe blocking queue. Each entry is a callback name followed by its arguments, for
     * example "max 20".
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    PublicKey serverKey;
    int sessionId;
    ClientCore core;

    static TestPeer handshake(int port, KeyPair identity) throws Exception {
        TestPeer peer = new TestPeer();
        Socket s = new Socket("127.0.0.1", port);
        OutputStream os = s.getOutputStream();
        os.write(0);
        ObjectOutputStream oos = new ObjectOutputStream(os);
        ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
        // The server opens with two ints. The peer reads them only to keep the stream in step.
        ois.readInt();
        ois.readInt();
        oos.writeBoolean(false);
        oos.writeObject(identity.getPublic());
        oos.flush();
        peer.serverKey = (PublicKey) ois.readObject();
        peer.sessionId = ois.readInt();
        // A session id of -1 ends the handshake here. The peer comes back with the server key but
        // without a core, so next would only time out.
        if(peer.sessionId == -1) {
            s.close();
            return peer;
        }
        // The session key is unwrapped with this identity's private key and the server's public
        // key just read. The first socket is not needed after that.
        SecretKey sessionKey = ((EncryptedSecretKey) ois.readObject()).decrypt(identity.getPrivate(), peer.serverKey);
        s.close();

        s = new Socket("127.0.0.1", port);
        os = s.getOutputStream();
        InputStream is = s.getInputStream();
        os.write(1);
        // ByteBuffer writes big-endian, so the id goes out as four bytes with the high byte first.
        // For example, 258 is sent as 0, 0, 1, 2.
        os.write(ByteBuffer.allocate(4).putInt(peer.sessionId).array());
        ObjectOutputStream eoos = Keys.getEncryptedObjectOutputStream(sessionKey, os);
        ObjectInputStream eois = Keys.getEncryptedObjectInputStream(sessionKey, is);
        peer.join(new ConnectionManager(eoos, eois), new File(System.getProperty("java.io.tmpdir")));
        return peer;
    }

    private void join(ConnectionManager connection, File hostsDir) {
        Host host = new Host(hostsDir, "127.0.0.1", "peer");
        host.getConfig().setProperty("notify.sound", "false");
        host.getConfig().setProperty("notify.whileFocused", "true");
        // Each override below replaces the client's own handling with one appended event line.
        core = new ClientCore(null, connection, host) {
            @Override
            public void onChatUpdate(ChatMessage msg) {
                events.add("chat " + msg);
            }

            @Override
            public void onPlayerLogin(String name) {
                events.add("login " + name);
            }

            @Override
            public void onPlayerDepart(String name, PlayerDepartReason reason) {
                events.add("depart " + name + " " + reason);
            }

            @Override
            public void setOnlinePlayers(List<String> online) {
                events.add("online " + online);
            }

            @Override
            public void setMaxOnlinePlayers(int max) {
                events.add("max " + max);
            }

            @Override
            public void acknowledgeKick(String reason) {
                events.add("kicked " + reason);
            }

            @Override
            public void onAuthTokenReceived(int token) {
                events.add("token " + token);
            }

            @Override
            public void onChatRejected() {
                events.add("rejected");
            }
        };
        // Every received object is cast to ServerPacket and applied to the core. The listen thread
        // is started only after both core and this listener are set, so an early packet cannot
        // find either one missing.
        connection.setPacketListener(new PacketReceiveListener() {
            @Override
            public void onPacketReceive(Object data) {
                ((ServerPacket) data).onClientReceive(core);
            }
        });
        connection.startListenThread();
    }

    String next() throws InterruptedException {
        // Waits at most ten seconds for the next event, so a silent server becomes a test failure
        // rather than a hang.
        String event = events.poll(10, TimeUnit.SECONDS);
        if(event == null)
            throw new AssertionError("No packet arrived.");
        return event;
    }
}
