/*
 * Integration tests for the plug-in. Each test starts a TestServer in a fresh temporary folder and
 * talks to it in two ways: console lines through run, and network clients through TestPeer. A peer
 * handshakes with the authorized identity the server prepared, and the events it receives are read
 * in order, as strings, with next. The helpers connect and linkedAs build the two common states: a
 * connected session, and a session whose key is linked to a player. @After stops the server.
 */
package net.alvono.adminbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PublicKey;

import net.alvono.core.crypto.EncryptedSecretKey;
import net.alvono.core.crypto.Keys;
import net.alvono.core.io.ClientSession;
import net.alvono.core.io.LFSeparatedFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's jobs, run in the console stand-in server against TestPeer clients.
 */
public class PluginJobsTest {
    /**
     * JUnit deletes this folder after each test, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestServer server;
    private int port;
    private KeyPair identity;

    @Before
    public void enable() throws Exception {
        // A new server for every test, so port, identity and data files are never shared.
        server = new TestServer(folder.newFolder("AdminBuddy"));
        port = server.port;
        identity = server.identity;
    }

    @After
    public void stop() {
        server.stop();
    }

    private String run(String line) throws IOException {
        return server.run(line);
    }

    private TestPeer connect() throws Exception {
        TestPeer peer = TestPeer.handshake(port, identity);
        // Waits until "/ab list" counts sessionId + 1 sessions, which matches only while ids start
        // at 0 and rise by one. It polls at most 100 times at 50 ms, about 5 seconds, then returns
        // anyway.
        int sessions = peer.sessionId + 1;
        for(int tries = 0; !run("/ab list").contains("(" + sessions + ")") && tries < 100; tries++)
            Thread.sleep(50);
        return peer;
    }

    private TestPeer linkedAs(String player) throws Exception {
        TestPeer peer = connect();
        peer.core.requestAuthToken();
        // The first event after the request is "token N"; cutting the prefix leaves N.
        String token = peer.next().substring("token ".length());
        run("login " + player);
        // Consumes the player's login event, so the caller's next read sees only later events.
        peer.next();
        assertTrue(run("as " + player + " /ab register " + token).contains("linked to " + player));
        return peer;
    }

    @Test
    public void enableMakesFilesAndListensAndDisableKeepsTheServerKey() throws Exception {
        assertTrue(new File(server.dataFolder, "player_ids_rsa.txt").exists());
        assertTrue(run("/ab").contains("Usage:"));
        // The key served before stop must equal both the saved public key file and the key served
        // after restart, so the server key survives a disable.
        PublicKey servedKey = TestPeer.handshake(port, identity).serverKey;

        server.stop();
        assertFalse(server.listening());
        assertEquals(servedKey, Keys.loadPubKey(new File(server.dataFolder, "id_rsa.pub")));

        server.start();
        assertEquals(servedKey, TestPeer.handshake(port, identity).serverKey);
    }

    @Test(timeout = 30000)
    public void handshakeGivesASessionToAnAuthorizedKeyOnly() throws Exception {
        assertTrue(TestPeer.handshake(port, identity).sessionId >= 0);
        // A fresh 1024-bit key that was never authorized gets -1 instead of a session.
        assertEquals(-1, TestPeer.handshake(port, Keys.newRSAKeyPair(1024)).sessionId);

        try (Socket silent = new Socket("127.0.0.1", port); Socket noKey = new Socket("127.0.0.1", port)) {
            // One socket sends nothing and the other sends malformed data where a key belongs; an
            // authorized handshake must still succeed while both stay open.
            noKey.getOutputStream().write(0);
            ObjectOutputStream oos = new ObjectOutputStream(noKey.getOutputStream());
            oos.writeBoolean(false);
            oos.writeObject("not a key");
            oos.flush();
            assertTrue(TestPeer.handshake(port, identity).sessionId >= 0);
        }
    }

    @Test
    public void sessionKeyFromAnotherSignerIsRefused() throws Exception {
        KeyPair server = Keys.newRSAKeyPair(1024);
        // The AES key is wrapped for the identity but signed with an unrelated key pair. decrypt
        // must therefore throw SignatureException when it checks the signature against the
        // identity's public key.
        EncryptedSecretKey wrapped = new EncryptedSecretKey(Keys.newAESKey(128), identity.getPublic(), server.getPrivate());
        try {
            wrapped.decrypt(identity.getPrivate(), identity.getPublic());
            fail("A key signed by another server was accepted.");
        } catch (java.security.SignatureException expected) {
        }
    }

    @Test
    public void gameEventsReachTheClient() throws Exception {
        TestPeer peer = connect();
        run("login Steve");
        run("chat Steve hello there");
        run("login Alex");
        run("kick Alex");
        run("login Bob");
        run("ban Bob");
        run("login Bob");
        run("quit Steve");
        // Events arrive in the order they happened. The second login of the banned Bob produces no
        // event, so Steve's logout comes right after Bob's ban.
        assertEquals("login Steve", peer.next());
        assertEquals("chat Steve: hello there", peer.next());
        assertEquals("login Alex", peer.next());
        assertEquals("depart Alex KICK", peer.next());
        assertEquals("login Bob", peer.next());
        assertEquals("depart Bob BAN", peer.next());
        assertEquals("depart Steve LOGOUT", peer.next());
    }

    @Test
    public void gameEventsReachTheOtherClientsWhenOneConnectionFails() throws Exception {
        connect();
        // Takes the first peer's session, clears its shutdown hook, and shuts down its connection;
        // the login pushed afterwards must still reach the second peer.
        ClientSession failed = server.core().getSessions().iterator().next();
        failed.setShutdownHook(null);
        failed.getConnection().shutdown();
        TestPeer peer = connect();
        server.core().pushPlayerLogin("Steve");
        assertEquals("login Steve", peer.next());
    }

    @Test
    public void linkedChatIsBroadcastAndPushedWhileUnlinkedChatIsRejected() throws Exception {
        TestPeer unlinked = connect();
        unlinked.core.pushChatMessage("anyone there?");
        // Chat from a key not linked to any player is answered with "rejected".
        assertEquals("rejected", unlinked.next());

        TestPeer linked = linkedAs("Steve");
        // Consumes Steve's login event on the unlinked peer; resetting the output then leaves only
        // what the chat message produces.
        unlinked.next();
        server.output.reset();
        // Surrounding spaces are expected to be trimmed: both peers get "hello", and the console
        // shows the broadcast.
        linked.core.pushChatMessage("  hello  ");
        assertEquals("chat Steve: hello", linked.next());
        assertEquals("chat Steve: hello", unlinked.next());
        assertTrue(server.output.toString("UTF-8").contains("[broadcast] [Steve]: hello"));
    }

    @Test
    public void registerLinksTheKeyThatAskedForTheToken() throws Exception {
        linkedAs("Steve");
        assertTrue(run("/ab list").contains("Steve@127.0.0.1:"));
        server.stop();
        // Read after stop, the mapping file must hold a line ending in "=Steve".
        assertTrue(LFSeparatedFile.getLinesFromFile(new File(server.dataFolder, "player_ids_rsa.txt")).toString().contains("=Steve"));
        server.start();
    }

    @Test
    public void registerRefusesBadTokensAndTheConsole() throws Exception {
        TestPeer peer = connect();
        peer.core.requestAuthToken();
        String token = peer.next().substring("token ".length());
        run("login Steve");
        assertTrue(run("/ab register " + token).contains("Only a player"));
        assertTrue(run("as Steve /ab register abc").contains("must be a number"));
        // A number that was never issued, token + 1, is unknown. The failures before it leave the
        // real token pending, so that token still links once and is then gone.
        assertTrue(run("as Steve /ab register " + (Integer.parseInt(token) + 1)).contains("Unknown token"));
        assertTrue(run("as Steve /ab register").contains("Usage"));
        assertFalse(run("/ab list").contains("Steve@"));
        assertTrue(run("as Steve /ab register " + token).contains("linked to Steve"));
        assertTrue(run("as Steve /ab register " + token).contains("Unknown token"));
    }

    @Test
    public void listShowsEverySession() throws Exception {
        assertTrue(run("/ab list").contains("No AdminBuddy sessions"));
        connect();
        connect();
        assertTrue(run("/ab list").contains("sessions (2)"));
    }

    @Test
    public void kickSendsTheReasonAndRemovesTheSession() throws Exception {
        TestPeer peer = connect();
        // The session name is the second line of output, with the console prefix removed.
        String session = run("/ab list").split("\n")[1].replace("[console]", "").trim();
        assertTrue(run("/ab kick nobody@127.0.0.1:1").contains("No AdminBuddy session named"));
        assertTrue(run("/ab kick " + session + " Too loud").contains("Kicked " + session));
        assertEquals("kicked Too loud", peer.next());
        assertTrue(run("/ab list").contains("No AdminBuddy sessions"));
    }

    @Test
    public void unknownSubCommandShowsTheUsage() throws Exception {
        String usage = run("/ab frobnicate");
        assertTrue(usage.contains("/ab register <token>"));
        assertTrue(usage.contains("/ab kick <session> [reason...]"));
        assertNotEquals(usage, run("/ab list"));
    }

    @Test
    public void onlinePlayersComeWithTheMaximum() throws Exception {
        TestPeer peer = connect();
        run("login Steve");
        run("login Alex");
        // Both login events are consumed first, so the poll's answers are the next two reads: the
        // names, then the maximum.
        peer.next();
        peer.next();
        peer.core.pollOnlinePlayers();
        assertEquals("online [Alex, Steve]", peer.next());
        assertEquals("max 20", peer.next());
    }
}
