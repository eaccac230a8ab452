/*
 * Tests the desktop client by driving its real Swing windows from the test thread. Buttons, fields
 * and lists are reached through private fields by reflection, and clicks and edits run on the
 * event thread. Message boxes are found by title or text, then answered once the thread that
 * opened them is waiting inside them. Each test starts with emptied data directories. Tests that
 * connect start a TestServer with one saved host and two identities, and their checks poll for up
 * to ten seconds instead of sleeping a fixed time.
 */
package net.alvono.adminbuddy.client;

import static net.alvono.adminbuddy.client.gui.ConnectionFrame.DATA_DIR;
import static net.alvono.adminbuddy.client.gui.ConnectionFrame.HOSTS_DIR;
import static net.alvono.adminbuddy.client.gui.ConnectionFrame.KEYS_DIR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.Clip;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.alvono.adminbuddy.TestServer;
import net.alvono.adminbuddy.client.gui.ChatPanel;
import net.alvono.adminbuddy.client.gui.ConnectionFrame;
import net.alvono.adminbuddy.client.gui.HostMasterFrame;
import net.alvono.core.crypto.Keys;
import net.alvono.core.crypto.persist.LabeledKeyPair;
import net.alvono.core.io.ConnectionManager;
import net.alvono.core.io.LFSeparatedFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop client's jobs, driven through its windows (user.home is under target, see the pom)
 * and, for connections, against the plug-in in the console stand-in server.
 */
public class ClientJobsTest {
    /**
     * This key pair is shared by every test and is never written to authorized_keys, so connecting
     * with it is refused. Its public key also serves as a cached server key that does not match
     * the server's own.
     */
    private static final KeyPair STRANGER = Keys.newRSAKeyPair(1024);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestServer server;
    private ConnectionFrame frame;
    /**
     * The shutdown hook that connect installs counts this down, so a test can wait for the
     * connection to end.
     */
    private final CountDownLatch closed = new CountDownLatch(1);

    @Before
    public void clean() {
        // Each test starts with no saved hosts or identities on disk.
        wipe(DATA_DIR);
        HOSTS_DIR.mkdirs();
        KEYS_DIR.mkdirs();
    }

    @After
    public void close() throws Exception {
        // Every window, including any left open by a failed test, is disposed on the event thread
        // before the server stops.
        edt(new Runnable() {
            @Override
            public void run() {
                for(Window w : Window.getWindows())
                    w.dispose();
            }
        });
        if(server != null)
            server.stop();
    }

    @Test
    public void serversAreAddedEditedAndRemoved() throws Exception {
        open();
        click(frame, "addHostnameButton");
        JOptionPane add = (JOptionPane) dialog("Add Server...").getContentPane().getComponent(0);
        add.setInputValue("localhost");
        answer("Add Server...", JOptionPane.OK_OPTION);
        JList<Host> hosts = get(frame, "hostsJList");
        select(0);
        click(frame, "editHostButton");
        JDialog edit = dialog("Edit Server");
        // A non-numeric port must be refused with the Invalid Port box before valid values are
        // typed into the same dialog.
        type(edit, "portField", "port");
        click(edit, "saveButton");
        answer("Invalid Port", 0);
        type(edit, "displayNameField", "Home");
        type(edit, "hostnameField", "127.0.0.1");
        type(edit, "portField", "25566");
        click(edit, "saveButton");

        Host saved = Host.loadHostsInDir(HOSTS_DIR).get(0);
        assertEquals(Arrays.asList("Home", "127.0.0.1", 25566), Arrays.asList(saved.getDisplayName(), saved.getHostName(), saved.getPort()));
        assertArrayEquals(new String[] {"Home"}, HOSTS_DIR.list());
        click(frame, "removeHostnameButton");
        answer("delete the host \"Home\"", JOptionPane.NO_OPTION);
        assertEquals(1, HOSTS_DIR.list().length);
        click(frame, "removeHostnameButton");
        answer("delete the host \"Home\"", JOptionPane.YES_OPTION);
        // The sum is zero only if both the directory and the list model are empty.
        assertEquals(0, HOSTS_DIR.list().length + hosts.getModel().getSize());
    }

    @Test
    public void identitiesAreCreatedRenamedAndRemoved() throws Exception {
        open();
        click(frame, "addKeysButton");
        click(dialog("Create Identity"), "cancelButton");
        assertTrue(((List<?>) get(frame, "keyPairs")).isEmpty());
        click(frame, "addKeysButton");
        JDialog create = dialog("Create Identity");
        click(create, "createButton");
        // Creating with an empty label is refused with the No Label box, and the dialog stays open
        // so a label can be typed.
        answer("No Label", 0);
        type(create, "labelField", "alice");
        click(create, "createButton");
        assertArrayEquals(new String[] {"alice.keypair"}, KEYS_DIR.list());

        JList<LabeledKeyPair> keys = get(frame, "keysJList");
        assertEquals(1, keys.getModel().getSize());
        PublicKey pub = keys.getModel().getElementAt(0).getKeypair().getPublic();
        select(0);
        click(frame, "editKeysButton");
        JDialog edit = dialog("Edit Identity");
        assertEquals(Keys.getBASE64ForKey(pub), ((JTextArea) get(edit, "publicKeyTextArea")).getText());
        type(edit, "labelField", "bob");
        click(edit, "okButton");
        assertArrayEquals(new String[] {"bob.keypair"}, KEYS_DIR.list());
        // Renaming keeps the key: the renamed file holds the same public key the edit dialog
        // showed.
        assertEquals(pub, LabeledKeyPair.loadKeyPairsInDir(KEYS_DIR).get(0).getKeypair().getPublic());
        click(frame, "editKeysButton");
        edit = dialog("Edit Identity");
        type(edit, "labelField", "bob/laptop");
        click(edit, "okButton");
        // A label containing a slash cannot be saved, and the file keeps its old name.
        answer("Error saving identity", 0);
        assertArrayEquals(new String[] {"bob.keypair"}, KEYS_DIR.list());
        click(frame, "editKeysButton");
        edit = dialog("Edit Identity");
        type(edit, "labelField", "bob");
        click(edit, "okButton");

        click(frame, "removeKeysButton");
        answer("Really delete the identity bob?", JOptionPane.YES_OPTION);
        assertEquals(0, KEYS_DIR.list().length + keys.getModel().getSize());
    }

    @Test
    public void connectNeedsAServerAndAnAuthorizedIdentity() throws Exception {
        serve(null);
        open();
        click(frame, "connectButton");
        answer("No Server Selected", 0);
        select(1);
        click(frame, "connectButton");
        answer("Not Authorized", 0);
        // Both refusals leave the connection window up, and the refused attempt stores no server
        // key for the host.
        assertTrue(frame.isShowing());
        assertNull(Host.loadHostsInDir(HOSTS_DIR).get(0).getCachedKey());
    }

    @Test
    public void changedServerKeyIsRefusedUntilTheCachedKeyIsCleared() throws Exception {
        // The host's cached key is the stranger's public key, which never equals the server's key.
        // The connection is therefore refused until the edit dialog clears that key.
        serve(STRANGER.getPublic());
        open();
        select(0);
        click(frame, "connectButton");
        answer("Server Identity Changed", 0);
        answer("clearing the cached key", 0);
        assertTrue(frame.isShowing());

        click(frame, "editHostButton");
        JDialog edit = dialog("Edit Server");
        click(edit, "clearCachedKeyBox");
        click(edit, "saveButton");
        // The host window's title carries the host's display name, and this window replaces the
        // connection window.
        assertEquals("AdminBuddy - local", connect().getTitle());
        assertFalse(frame.isShowing());
        server.stop();
        // After a successful connect, the host holds the same key the server saved as id_rsa.pub
        // in its data folder.
        PublicKey served = Keys.loadPubKey(new File(server.dataFolder, "id_rsa.pub"));
        assertEquals(served, Host.loadHostsInDir(HOSTS_DIR).get(0).getCachedKey());
    }

    @Test
    public void hostWindowShowsPlayersGameEventsAndAKick() throws Exception {
        serve(null);
        // This player is online before the client connects, so the label must show the count
        // without any login event arriving after the connection.
        server.run("login Steve");
        HostMasterFrame window = connect();
        JLabel online = get(window, "onlinePlayersLabel");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return online.getText().equals("Online: 1/20");
            }
        });
        server.run("login Alex");
        server.run("chat Alex hello");
        server.run("quit Steve");
        JTextArea chat = ((ChatPanel) get(window, "chatPanel")).getChatMessagesTextArea();
        awaitText(chat, "\nSteve logged out because: LOGOUT");
        // matches needs the whole text, and the dot does not cross line ends. So the chat must
        // hold exactly the login line, the timestamped chat line and the logout line, with nothing
        // at all after the logout, not even a newline.
        assertTrue(chat.getText().matches("\nAlex logged in.\n\\(\\d+:\\d+:\\d+\\) Alex: hello\n.*"));
        JList<?> players = get(window, "onlinePlayersJList");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return players.getModel().getSize() == 1 && players.getModel().getElementAt(0).equals("Alex");
            }
        });
        flush();
        // After one login and one logout the count is back at one. flush first lets any label
        // updates still queued on the event thread finish.
        assertEquals("Online: 1/20", online.getText());

        // The second line of the list output names the session. Removing the console tag and the
        // surrounding spaces leaves the id that kick takes.
        String session = server.run("/ab list").split("\n")[1].replace("[console]", "").trim();
        server.run("/ab kick " + session + " Too loud");
        assertEquals("The server disconnected you with the reason: Too loud", answer("Server Intentionally Disconnected", 0));
        // The kick both shows the server's reason and ends the connection, which counts closed
        // down.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void linkToMcThenEnterSendsChat() throws Exception {
        serve(null);
        server.run("login Steve");
        HostMasterFrame window = connect();
        ChatPanel panel = get(window, "chatPanel");
        say(panel, "hi");
        // Before the client is linked to a player, chat sent from it is rejected.
        answer("Message Rejected", 0);

        click(get(window, "configPanel"), "linkToMcButton");
        String shown = answer("Auth Token", 0);
        assertTrue(shown.startsWith("Run this command on your server: /ab register "));
        // The token box's message holds the command starting at its slash. Running that command as
        // the player links the client.
        assertTrue(server.run("as Steve " + shown.substring(shown.indexOf('/'))).contains("linked to Steve"));
        // A message of only a space is sent first. The later check that no empty line from the
        // player appears shows it was not posted.
        say(panel, " ");
        say(panel, "hello");
        assertEquals("", ((JTextArea) get(panel, "chatInputTextArea")).getText());
        JTextArea chat = panel.getChatMessagesTextArea();
        awaitText(chat, "Steve: hello");
        assertFalse(chat.getText().contains("Steve: \n"));
        // The message reaches the game as a broadcast under the linked player's name.
        assertTrue(server.output.toString("UTF-8").contains("[broadcast] [Steve]: hello"));
    }

    @Test
    public void notificationsFollowTheSavedSettings() throws Exception {
        // The path comes from the NOTIFY_LOG environment variable. Deleting the file first means
        // any line in it was written during this test.
        File log = new File(System.getenv("NOTIFY_LOG"));
        log.delete();
        Host host = serve(null);
        host.getConfig().setProperty("username", "Steve");
        // The player's own name is set as username, and the sound file points at a file that does
        // not exist. The notification clip must still be open.
        host.getConfig().setProperty("notify.sound.file", new File(folder.getRoot(), "missing.wav").getPath());
        host.save();
        server.run("login Steve");
        server.run("login Alex");
        HostMasterFrame window = connect();
        assertTrue(((Clip) get(get(get(window, "chatPanel"), "core"), "notification")).isOpen());
        Object config = get(window, "configPanel");
        JTextArea chat = ((ChatPanel) get(window, "chatPanel")).getChatMessagesTextArea();

        click(config, "silentWhileFocusedBox");
        click(config, "saveButton");
        events(chat, "login Bob");
        click(config, "silentWhileFocusedBox");
        click(config, "libnotifyBox");
        click(config, "saveButton");
        Properties saved = Host.loadHostsInDir(HOSTS_DIR).get(0).getConfig();
        assertEquals("true false", saved.getProperty("notify.libnotify") + " " + saved.getProperty("notify.whileFocused"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window.isFocused();
            }
        });
        events(chat, "quit Bob");
        click(config, "silentWhileFocusedBox");
        click(config, "saveButton");
        events(chat, "chat Alex hi");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return log.exists() && !LFSeparatedFile.getLinesFromFile(log).isEmpty();
            }
        });
        // Of all the events sent, only this chat line may reach the log.
        assertEquals(Arrays.asList("Alex: hi"), LFSeparatedFile.getLinesFromFile(log));
    }

    /** Runs the line, then a chat line of one's own name (never notified), and waits until that shows. */
    private void events(JTextArea chat, String line) throws Exception {
        server.run(line);
        // nanoTime makes each mark unique, so a mark left by an earlier call cannot satisfy the
        // wait.
        String mark = "mark" + System.nanoTime();
        server.run("chat Steve " + mark);
        awaitText(chat, mark);
    }

    /** Starts the server and saves a host for it, then the identities admin (authorized) and stranger. */
    private Host serve(PublicKey cachedKey) throws Exception {
        server = new TestServer(folder.newFolder());
        // A null cachedKey gives a host with no saved server key, which the refusal test later
        // checks is still the case.
        Host host = new Host(HOSTS_DIR, "127.0.0.1", "local", cachedKey);
        host.setPort(server.port);
        host.save();
        // connect selects index 0 and the refusal test selects index 1, so the list is expected to
        // show admin first and stranger second.
        new LabeledKeyPair("admin", server.identity).writeToFileInDir(KEYS_DIR);
        new LabeledKeyPair("stranger", STRANGER).writeToFileInDir(KEYS_DIR);
        return host;
    }

    private void open() throws Exception {
        edt(new Runnable() {
            @Override
            public void run() {
                frame = new ConnectionFrame();
                frame.setVisible(true);
            }
        });
    }

    private void select(int identity) throws Exception {
        JList<?> hosts = get(frame, "hostsJList"), keys = get(frame, "keysJList");
        edt(new Runnable() {
            @Override
            public void run() {
                hosts.setSelectedIndex(0);
                keys.setSelectedIndex(identity);
            }
        });
    }

    /**
     * Connects as admin and gives back the host window once the server lists the session. The
     * connection's end counts down closed in place of the program's hook, which would end the JVM.
     */
    private HostMasterFrame connect() throws Exception {
        if(frame == null)
            open();
        select(0);
        click(frame, "connectButton");
        HostMasterFrame window = await(new Callable<HostMasterFrame>() {
            @Override
            public HostMasterFrame call() {
                for(Window w : Window.getWindows())
                    if(w instanceof HostMasterFrame && w.isShowing())
                        return (HostMasterFrame) w;
                return null;
            }
        });
        ConnectionManager connection = get(get(get(window, "chatPanel"), "core"), "connection");
        connection.setShutdownHook(new Callable<Object>() {
            @Override
            public Object call() {
                closed.countDown();
                return null;
            }
        });
        // Waiting until the server lists one session ensures it has registered this client before
        // the test runs further server lines.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.run("/ab list").contains("sessions (1)");
            }
        });
        return window;
    }

    private static void say(ChatPanel panel, String text) throws Exception {
        JTextArea input = get(panel, "chatInputTextArea");
        edt(new Runnable() {
            @Override
            public void run() {
                // The text ends with a newline, as typing Enter would leave it. The key-release
                // event then triggers the panel's Enter handling.
                input.setText(text + "\n");
                input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    private static void type(Object owner, String field, String text) throws Exception {
        JTextComponent c = get(owner, field);
        edt(new Runnable() {
            @Override
            public void run() {
                c.setText(text);
            }
        });
    }

    /** Presses the button on the event thread; returns once its action is done or shows a dialog. */
    private static void click(Object owner, String button) throws Exception {
        AbstractButton b = get(owner, button);
        // This uses invokeLater rather than invokeAndWait because doClick does not return while a
        // modal box it opened is still up, and waiting on it would block the very test thread that
        // must answer the box. The empty task in flush still runs, because a modal dialog keeps
        // dispatching events.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                b.doClick(0);
            }
        });
        flush();
    }

    /**
     * Answers the message box with that title or message text and gives back its message. It first
     * waits until the thread that opened the box waits in it: a box opened off the event thread
     * (ClientCore's) and closed before then leaves that thread blocked for good.
     */
    private static String answer(String text, int option) throws Exception {
        JOptionPane pane = (JOptionPane) dialog(text).getContentPane().getComponent(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A thread in the WAITING state with WaitDispatchSupport.enter on its stack is
                // blocked inside a modal dialog's event loop.
                for(Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                    if(e.getKey().getState() == Thread.State.WAITING && Arrays.toString(e.getValue()).contains("WaitDispatchSupport.enter"))
                        return true;
                return false;
            }
        });
        edt(new Runnable() {
            @Override
            public void run() {
                // Setting the value closes the option pane's dialog and hands the option back to
                // the code that opened it.
                pane.setValue(option);
            }
        });
        flush();
        return pane.getMessage().toString();
    }

    private static JDialog dialog(String text) throws Exception {
        return await(new Callable<JDialog>() {
            @Override
            public JDialog call() {
                // A dialog matches on an exact title or on message text containing the given text,
                // so callers may pass only part of a message.
                for(Window w : Window.getWindows())
                    if(w instanceof JDialog && w.isShowing() && ((JDialog) w).getRootPane() != null && (text.equals(((JDialog) w).getTitle()) || message((JDialog) w).contains(text)))
                        return (JDialog) w;
                return null;
            }
        });
    }

    private static String message(JDialog d) {
        for(Component c : d.getContentPane().getComponents())
            if(c instanceof JOptionPane)
                return ((JOptionPane) c).getMessage().toString();
        // Dialogs without an option pane give an empty message and can then match only by their
        // title.
        return "";
    }

    /** Polls for up to 10 s until the value is neither null nor false. */
    private static <T> T await(Callable<T> value) throws Exception {
        // The deadline is checked after each call, so the value is tried once more after ten
        // seconds have passed before the AssertionError is thrown. At 20 ms steps that comes to
        // about 500 tries.
        for(long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            T t = value.call();
            if(t != null && !Boolean.FALSE.equals(t))
                return t;
            if(System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
        }
    }

    private static void awaitText(final JTextComponent c, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return c.getText().contains(text);
            }
        });
    }

    private static void edt(Runnable r) throws Exception {
        // invokeAndWait returns only after the task has run on the event thread. An exception
        // thrown by the task comes back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    private static void flush() throws Exception {
        // An empty task queued behind earlier ones returns only once all of them have run.
        edt(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String field) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses.
            // A missing field becomes an AssertionError.
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static void wipe(File f) {
        // listFiles gives null for a plain file or a missing path, which is then simply deleted.
        // Children are deleted first because a directory that still has contents cannot be
        // deleted.
        File[] in = f.listFiles();
        if(in != null)
            for(File c : in)
                wipe(c);
        f.delete();
    }
}
