/*
 * Starts the AdminBuddy plug-in inside a ConsoleServer whose printed output is captured, then
 * waits until its daemon accepts connections. The constructor picks a port the system reports free
 * and writes two files into the data folder: config.yml, and an authorized_keys file holding this
 * instance's public key. It then calls start. Afterwards run feeds console lines and returns what
 * they printed, and core reaches the daemon through reflection.
 */
package net.alvono.adminbuddy;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Arrays;

import net.alvono.adminbuddy.daemon.AdminBuddyDaemon;
import net.alvono.adminbuddy.daemon.DaemonCore;
import net.alvono.core.crypto.Keys;
import net.alvono.core.io.LFSeparatedFile;

import standin.ConsoleServer;

/**
 * The plug-in enabled in the console stand-in server on a free port, with 1024-bit keys and one
 * authorized identity.
 */
public class TestServer {
    public final File dataFolder;
    public final int port;
    public final KeyPair identity = Keys.newRSAKeyPair(1024);
    /** What the server printed since the last run or start. */
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;
    private AdminBuddyPlugin plugin;

    public TestServer(File dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        // Binding port 0 lets the system pick a free port. The probe is closed right away so the
        // daemon can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LFSeparatedFile.writeLinesToFile(Arrays.asList("server:", "  port: " + port, "  keyLength: 1024",
                "clients:", "  keyLength: 128"), new File(dataFolder, "config.yml"));
        LFSeparatedFile.writeLinesToFile(Arrays.asList(Keys.getBASE64ForKey(identity.getPublic())),
                new File(dataFolder, "authorized_keys"));
        start();
    }

    public void start() throws Exception {
        output.reset();
        server = new ConsoleServer(dataFolder, new PrintStream(output, true, "UTF-8"));
        plugin = (AdminBuddyPlugin) server.load();
        // Up to 100 probes 50 ms apart, about five seconds in all, before the test fails.
        for(int tries = 0; !listening(); tries++) {
            if(tries == 100)
                fail("The daemon is not listening on " + port);
            Thread.sleep(50);
        }
    }

    public boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Writes type byte 2, which is neither of the handshake bytes 0 and 1 that TestPeer
            // sends. Only whether the connect and the write succeed matters here.
            s.getOutputStream().write(2);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** The core of the enabled plug-in's daemon. */
    public DaemonCore core() throws ReflectiveOperationException {
        Field daemon = AdminBuddyPlugin.class.getDeclaredField("daemon");
        daemon.setAccessible(true);
        return ((AdminBuddyDaemon) daemon.get(plugin)).getCore();
    }

    /** Runs a console line and gives back what the server printed meanwhile. */
    public String run(String line) throws IOException {
        // The buffer is reset first, so the returned text holds only what this line printed by the
        // time handle returned.
        output.reset();
        server.handle(line);
        return output.toString("UTF-8");
    }

    public void stop() {
        server.handle("stop");
    }
}
