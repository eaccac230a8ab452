/*
 * Edits one host's notification preferences as checkboxes. The constructor reads each option from
 * the Host's Properties. The Save button writes the checkbox states back and asks the Host to save
 * them. The Link to MC button fetches an auth token through ClientCore and shows the registration
 * command to run on the server. Options are stored as the strings "true" and "false", and errors
 * from saving or from fetching the token are logged and shown in a dialog rather than passed on.
 */
package net.alvono.adminbuddy.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.Host;

public class ConfigPanel extends JPanel {
	/**
	 * Source of the initial checkbox states and target of Save; final and assigned only after
	 * initComponents has built the components.
	 */
	private final Host h;
	/**
	 * Used only to request the auth token for the Link to MC button.
	 */
	private final ClientCore core;

	/**
	 * Creates new form ConfigPanel
	 * @param h Host whose config to edit
	 * @param core Connection to said host
	 */
	public ConfigPanel(Host h, ClientCore core) {
		// Must come first: it creates the checkboxes that the config values below are applied to.
		initComponents();

		this.h = h;
		this.core = core;

		Properties config = h.getConfig();
		// Only the exact string "true" checks a box. A missing key falls back to the default given
		// here, so every watch option starts checked, while a stored "TRUE" or "yes" leaves its
		// box unchecked.
		playerLoginBox.setSelected(config.getProperty("watch.playerLogin", "true").equals("true"));
		playerLogoutBox.setSelected(config.getProperty("watch.playerLogout", "true").equals("true"));
		playerChatBox.setSelected(config.getProperty("watch.playerChat", "true").equals("true"));
		playerChatNameBox.setSelected(config.getProperty("watch.playerChatName", "true").equals("true"));

		playSoundBox.setSelected(config.getProperty("notify.sound", "true").equals("true"));
		// Libnotify is the one option that starts unchecked when its key is absent.
		libnotifyBox.setSelected(config.getProperty("notify.libnotify", "false").equals("true"));
	}


	/**
	 * Writes the checkbox states into the host's config and tells the host to save it.
	 */
	private void persistChanges() throws IOException {
		Properties config = h.getConfig();
		// Every key is written on each save, so options that were only defaults become explicit
		// "true" or "false" entries afterwards.
		config.setProperty("watch.playerLogin", (playerLoginBox.isSelected())?"true":"false");
		config.setProperty("watch.playerLogout", (playerLogoutBox.isSelected())?"true":"false");
		config.setProperty("watch.playerChat", (playerChatBox.isSelected())?"true":"false");
		config.setProperty("watch.playerChatName", (playerChatNameBox.isSelected())?"true":"false");

		config.setProperty("notify.sound", (playSoundBox.isSelected())?"true":"false");
		config.setProperty("notify.libnotify", (libnotifyBox.isSelected())?"true":"false");

		// An IOException from saving propagates out of this method to saveButtonActionPerformed,
		// which reports it.
		h.save();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    private void initComponents() {

        watchForLabel = new JLabel();
        playerLoginBox = new JCheckBox();
        playerLogoutBox = new JCheckBox();
        playerChatBox = new JCheckBox();
        playerChatNameBox = new JCheckBox();
        saveButton = new JButton();
        notificationSettingsLabel = new JLabel();
        playSoundBox = new JCheckBox();
        // The button label says MC; clicking it runs linkToMcButtonActionPerformed, which shows a
        // server command containing a fresh auth token.
        linkToMcButton = new JButton();
        libnotifyBox = new JCheckBox();

        watchForLabel.setText("Watch For...");

        playerLoginBox.setText("Player Login");

        playerLogoutBox.setText("Player Logout");

        playerChatBox.setText("Player Chat");

        playerChatNameBox.setText("Player Says Your Name in Chat");

        saveButton.setText("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        notificationSettingsLabel.setText("Notification Settings");

        playSoundBox.setText("Play Sound");

        linkToMcButton.setText("Link to MC");
        linkToMcButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                linkToMcButtonActionPerformed(evt);
            }
        });

        libnotifyBox.setText("Libnotify Notification");

        GroupLayout layout = new GroupLayout(this);
        // No size is fixed here except the 12-pixel indents and the 18-pixel break before the
        // notification group; everything else uses preferred sizes and stretchable gaps.
        setLayout(layout);
        // Stretchable gaps push saveButton and linkToMcButton to the right edge. The option
        // checkboxes are indented 12 pixels under their labels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(playerChatNameBox)
                                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(saveButton))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(playerLogoutBox)
                                            .addComponent(playerChatBox)
                                            .addComponent(playerLoginBox))
                                        .addGap(0, 0, Short.MAX_VALUE))))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(notificationSettingsLabel)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(watchForLabel)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(linkToMcButton)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(libnotifyBox)
                            .addComponent(playSoundBox))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        // linkToMcButton shares a baseline with the "Watch For..." label. The flexible gap before
        // saveButton keeps it at the bottom however tall the panel grows.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(watchForLabel)
                    .addComponent(linkToMcButton))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(playerLoginBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(playerLogoutBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(playerChatBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(playerChatNameBox)
                .addGap(18, 18, 18)
                .addComponent(notificationSettingsLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(playSoundBox)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(libnotifyBox)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addContainerGap())
        );
    }

    private void saveButtonActionPerformed(ActionEvent evt) {
		try {
			// Runs on the event thread when Save is clicked; a failure leaves the checkboxes as
			// they are, so the user can press Save again.
			persistChanges();
		} catch (IOException ex) {
			// The dialog shows the exception's own text, so the cause appears to the user as well
			// as in the log.
			JOptionPane.showMessageDialog(this, "Error saving config: " + ex, "Error Saving Config", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(ConfigPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
    }

    private void linkToMcButtonActionPerformed(ActionEvent evt) {
        // Declared outside the try so the success path below can use it; on failure the method
        // returns before reading it.
        int token;
        try {
            // The call runs on the event thread, so the panel does not respond until it returns or
            // throws. IOException and InterruptedException share one handler.
            token = core.getAuthToken();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(ConfigPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error getting auth token from server: " + ex, "Communication Error", JOptionPane.ERROR_MESSAGE);
            // Returning here means the command dialog is never shown when no token was obtained.
            return;
        }

        // For a token of 4821, the dialog reads "Run this command on your server: /ab register
        // 4821".
        JOptionPane.showMessageDialog(this, "Run this command on your server: /ab register " + token, "Auth Token", JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * These component fields are assigned in initComponents, which the constructor calls first;
     * every handler and the constructor's config reads depend on that order.
     */
    private JButton linkToMcButton;
    private JLabel watchForLabel;
    private JLabel notificationSettingsLabel;
    private JCheckBox libnotifyBox;
    private JCheckBox playSoundBox;
    private JCheckBox playerChatBox;
    private JCheckBox playerChatNameBox;
    private JCheckBox playerLoginBox;
    private JCheckBox playerLogoutBox;
    private JButton saveButton;
}
