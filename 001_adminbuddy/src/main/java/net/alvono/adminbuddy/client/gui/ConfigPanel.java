/*
 * Swing panel for editing the client's watch and notification settings, which are kept as string
 * properties in the Host's config. The constructor reads each key into a checkbox, falling back to
 * a default when the key is absent. The Save button writes every box back as "true" or "false" and
 * asks the Host to persist the result. The config is read only at construction, so later outside
 * changes are not shown until a new panel is built. The "Link to MC" button hands off to
 * ClientCore to request an auth token.
 */
package net.alvono.adminbuddy.client.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.Host;

public class ConfigPanel extends JPanel {

    /**
     * Supplies the Properties that are read in the constructor and written in persistChanges, and
     * persists them through save().
     */
    private final Host h;
    /**
     * Used only to request an auth token when the link button is pressed.
     */
    private final ClientCore core;

    public ConfigPanel(Host h, ClientCore core) {
        // The checkbox fields are null until initComponents creates them, so this call must come
        // before the config is read into them.
        initComponents();
        this.h = h;
        this.core = core;

        // Each box is checked only when its value is exactly "true". A stored "TRUE" or "yes"
        // leaves it unchecked, and a missing key uses the default given.
        Properties config = h.getConfig();
        playerLoginBox.setSelected(config.getProperty("watch.playerLogin", "true").equals("true"));
        playerLogoutBox.setSelected(config.getProperty("watch.playerLogout", "true").equals("true"));
        playerChatBox.setSelected(config.getProperty("watch.playerChat", "true").equals("true"));
        playerChatNameBox.setSelected(config.getProperty("watch.playerChatName", "true").equals("true"));

        playSoundBox.setSelected(config.getProperty("notify.sound", "true").equals("true"));
        // Unlike the watch and sound settings, libnotify defaults to off when its key is missing.
        libnotifyBox.setSelected(config.getProperty("notify.libnotify", "false").equals("true"));

        // The mapping here is inverted: the box is checked when notify.whileFocused is "false". A
        // missing key defaults to "false", so the box starts checked. Any other value, such as
        // "TRUE", leaves it unchecked.
        silentWhileFocusedBox.setSelected(config.getProperty("notify.whileFocused", "false").equals("false"));
    }

    /**
     * Writes every key on each call, not only the changed ones, then saves. An IOException from
     * the Host reaches saveButtonActionPerformed, which reports it.
     */
    private void persistChanges() throws IOException {
        // The config is fetched at save time, so the writes below go to whatever object the Host
        // currently returns.
        Properties config = h.getConfig();

        // Values are written as the literal strings "true" and "false", which the constructor's
        // equals("true") check reads back to the same box state.
        config.setProperty("watch.playerLogin", playerLoginBox.isSelected() ? "true" : "false");
        config.setProperty("watch.playerLogout", playerLogoutBox.isSelected() ? "true" : "false");
        config.setProperty("watch.playerChat", playerChatBox.isSelected() ? "true" : "false");
        config.setProperty("watch.playerChatName", playerChatNameBox.isSelected() ? "true" : "false");

        config.setProperty("notify.sound", playSoundBox.isSelected() ? "true" : "false");
        config.setProperty("notify.libnotify", libnotifyBox.isSelected() ? "true" : "false");

        // This is the inverse of the constructor's mapping. A checked box stores "false", so
        // saving and reloading keeps the box in the same state.
        config.setProperty("notify.whileFocused", silentWhileFocusedBox.isSelected() ? "false" : "true");

        // All properties are set before saving. If save throws, the Properties object fetched
        // above already holds the new values.
        h.save();
    }

    /**
     * Creates and lays out every control. The constructor depends on the checkbox fields assigned
     * here.
     */
    private void initComponents() {
        watchForLabel = new javax.swing.JLabel();
        playerLoginBox = new javax.swing.JCheckBox();
        playerLogoutBox = new javax.swing.JCheckBox();
        playerChatBox = new javax.swing.JCheckBox();
        playerChatNameBox = new javax.swing.JCheckBox();
        saveButton = new javax.swing.JButton();
        notificationSettingsLabel = new javax.swing.JLabel();
        playSoundBox = new javax.swing.JCheckBox();
        linkToMcButton = new javax.swing.JButton();
        libnotifyBox = new javax.swing.JCheckBox();
        silentWhileFocusedBox = new javax.swing.JCheckBox();

        watchForLabel.setText("Watch For...");

        playerLoginBox.setText("Player Login");

        playerLogoutBox.setText("Player Logout");

        playerChatBox.setText("Player Chat");

        playerChatNameBox.setText("Player Says Your Name in Chat");

        saveButton.setText("Save");
        // Save is the only control whose action writes settings; toggling a checkbox alone changes
        // nothing stored.
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        notificationSettingsLabel.setText("Notification Settings");

        playSoundBox.setText("Play Sound");
        playSoundBox.setToolTipText("Play a tone when an event occurs.");

        linkToMcButton.setText("Link to MC");
        // Pressing the link button delegates entirely to ClientCore; no result is handled in this
        // panel.
        linkToMcButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linkToMcButtonActionPerformed(evt);
            }
        });

        libnotifyBox.setText("Libnotify Notification");
        libnotifyBox.setToolTipText("[GNU/Linux Only] Send a desktop notification when an event occurs.");

        // Like the other boxes, this one's state takes effect in the config only when Save is
        // pressed.
        silentWhileFocusedBox.setText("Don't Notify While Focused");
        silentWhileFocusedBox.setToolTipText("Don't send notifications while the window has focus.");
        silentWhileFocusedBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                silentWhileFocusedBoxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Checkboxes sit 12 px to the right of their headings. The flexible gaps after
        // playerChatNameBox and watchForLabel push saveButton and linkToMcButton to the right
        // edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(playerChatNameBox)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(saveButton))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(playerLogoutBox)
                                            .addComponent(playerChatBox)
                                            .addComponent(playerLoginBox))
                                        .addGap(0, 0, Short.MAX_VALUE))))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(notificationSettingsLabel)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(watchForLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(linkToMcButton)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(libnotifyBox)
                            .addComponent(playSoundBox)
                            .addComponent(silentWhileFocusedBox))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        // Rows stack top to bottom: the heading with the link button, four watch boxes, an 18 px
        // gap, the notification heading and three boxes. A flexible gap then pins saveButton to
        // the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(watchForLabel)
                    .addComponent(linkToMcButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(playerLoginBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(playerLogoutBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(playerChatBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(playerChatNameBox)
                .addGap(18, 18, 18)
                .addComponent(notificationSettingsLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(playSoundBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(libnotifyBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(silentWhileFocusedBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addContainerGap())
        );
    }

    /**
     * Errors are shown in a dialog and logged. The panel's boxes keep their state, so the user can
     * retry Save.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        try {
            persistChanges();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error saving config: " + ex, "Error Saving Config", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(ConfigPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any failure or response from the token request is left to ClientCore.
     */
    private void linkToMcButtonActionPerformed(ActionEvent evt) {
        core.requestAuthToken();
    }

    private void silentWhileFocusedBoxActionPerformed(ActionEvent evt) {
    }

    // Variables declaration - do not modify
    private javax.swing.JButton linkToMcButton;
    private javax.swing.JLabel watchForLabel;
    private javax.swing.JLabel notificationSettingsLabel;
    private javax.swing.JCheckBox libnotifyBox;
    private javax.swing.JCheckBox playSoundBox;
    private javax.swing.JCheckBox playerChatBox;
    private javax.swing.JCheckBox playerChatNameBox;
    private javax.swing.JCheckBox playerLoginBox;
    private javax.swing.JCheckBox playerLogoutBox;
    private javax.swing.JButton saveButton;
    private javax.swing.JCheckBox silentWhileFocusedBox;
    // End of variables declaration
}
