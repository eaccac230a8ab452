/*
 * Builds the window for one host connection and ties it to a ClientCore: the core receives packets
 * through the connection's listener and calls back into this frame and the chat panel. These
 * callbacks arrive off the Swing event thread, so every change to the player list model, the
 * maximum and the label is queued with SwingUtilities.invokeLater. That keeps all reads and writes
 * of this shared state on the event thread. The label is recomputed each time from the model's
 * size and the last maximum received.
 */
package net.alvono.adminbuddy.client.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.Host;
import net.alvono.adminbuddy.client.OnlinePlayersUpdateTarget;
import net.alvono.adminbuddy.protocol.ServerPacket;
import net.alvono.core.io.ConnectionManager;
import net.alvono.core.io.PacketReceiveListener;

/**
 * The window of one open host connection: chat and settings tabs beside the list of online players.
 */
public class HostMasterFrame extends javax.swing.JFrame implements OnlinePlayersUpdateTarget {

    /**
     * Backs the visible player list and is only touched on the event thread, where names are
     * added, removed, or replaced as a whole.
     */
    private DefaultListModel<String> onlinePlayersListModel;
    /**
     * Last maximum the server reported; it stays 0 until setMaxOnlinePlayers runs, so until then
     * the label reads "Online: n/0".
     */
    private int maxOnlinePlayers;

    /**
     * The update targets are set before the packet listener, since ClientCore uses them without
     * null checks. Packets are handled on the listener thread so that ClientCore's modal dialogs
     * hold it until they are dismissed.
     */
    public HostMasterFrame(ConnectionManager connection, Host host) {
        // initComponents reads chatPanel, configPanel and the list model, so all three must exist
        // before it runs.
        final ClientCore core = new ClientCore(this, connection, host);
        chatPanel = new ChatPanel(core);
        configPanel = new ConfigPanel(host, core);
        onlinePlayersListModel = new DefaultListModel<>();

        initComponents();

        setTitle("AdminBuddy - " + host.getDisplayName());
        setIconImage(new ImageIcon(getClass().getResource("/gfx/icon.png")).getImage());

        core.setChatUpdateTarget(chatPanel);
        core.setOnlinePlayersUpdateTarget(this);
        connection.setPacketListener(new PacketReceiveListener() {
            @Override
            public void onPacketReceive(Object data) {
                ((ServerPacket) data).onClientReceive(core);
            }
        });
        // The poll is sent only after the listener is in place, so the server's reply to it has a
        // handler.
        core.pollOnlinePlayers();
    }

    private void initComponents() {

        tabbedPane = new javax.swing.JTabbedPane();
        onlinePlayersLabel = new javax.swing.JLabel();
        onlinePlayersScrollPane = new javax.swing.JScrollPane();
        onlinePlayersJList = new javax.swing.JList<>();

        // Closing this window ends the whole JVM, not just this one connection.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        tabbedPane.addTab("Chat", chatPanel);
        tabbedPane.addTab("Settings", configPanel);

        onlinePlayersLabel.setText("Online: 0/0");

        onlinePlayersJList.setModel(onlinePlayersListModel);
        onlinePlayersScrollPane.setViewportView(onlinePlayersJList);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The player column keeps a fixed preferred width of 160 while the tab pane takes all
        // spare width; vertically, the list stretches below its label.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(onlinePlayersLabel)
                    .addComponent(onlinePlayersScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(onlinePlayersLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(onlinePlayersScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );

        pack();
    }

    @Override
    public void onPlayerLogin(final String username) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The name may already be listed, for example when a full list from
                // setCurrentOnlinePlayers already held it, so adding it again would show it twice.
                if(!onlinePlayersListModel.contains(username))
                    onlinePlayersListModel.addElement(username);
                updateOnlinePlayersLabel();
            }
        });
    }

    @Override
    public void onPlayerDepart(final String username, String reason) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // removeElement does nothing when the name is absent, and the reason is not shown
                // anywhere in this frame.
                onlinePlayersListModel.removeElement(username);
                updateOnlinePlayersLabel();
            }
        });
    }

    @Override
    public void setMaxOnlinePlayers(final int max) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                maxOnlinePlayers = max;
                updateOnlinePlayersLabel();
            }
        });
    }

    @Override
    public void setCurrentOnlinePlayers(List<String> players) {
        // The caller's list is copied now because the runnable runs later, and changes made to
        // that list in between would otherwise show up in the loop or break it.
        final List<String> playersCopy = new ArrayList<>(players);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole list, so any names received earlier that are not in the new
                // list disappear.
                onlinePlayersListModel.clear();
                for(String player : playersCopy)
                    onlinePlayersListModel.addElement(player);
                updateOnlinePlayersLabel();
            }
        });
    }

    private void updateOnlinePlayersLabel() {
        // Must run on the event thread, and every caller is inside an invokeLater runnable.
        // Example: with Steve and Alex listed and a maximum of 20, the label reads "Online: 2/20".
        onlinePlayersLabel.setText("Online: " + onlinePlayersListModel.size() + "/" + maxOnlinePlayers);
    }

    private ChatPanel chatPanel;
    private ConfigPanel configPanel;
    private javax.swing.JLabel onlinePlayersLabel;
    private javax.swing.JList<String> onlinePlayersJList;
    private javax.swing.JScrollPane onlinePlayersScrollPane;
    private javax.swing.JTabbedPane tabbedPane;

}
