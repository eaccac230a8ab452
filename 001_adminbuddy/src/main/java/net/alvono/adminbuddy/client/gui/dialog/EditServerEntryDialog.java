/*
 * Modal editor for one Host. The constructor copies its display name, hostname and port into the
 * form, and enables the key checkbox only if a key is cached. Save validates the input, writes it
 * into the Host, and persists it. All validation happens before any field of the Host is touched,
 * so a rejected entry leaves the object as it was. Once validation passes, hostname, port and the
 * cached key are set in memory, and changeDisplayName writes them out. Cancel and closing the
 * window change nothing.
 */
package net.alvono.adminbuddy.client.gui.dialog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.alvono.adminbuddy.client.Host;

/**
 * Edits a saved server entry and writes it back to disk on Save.
 */
public class EditServerEntryDialog extends javax.swing.JDialog {

    /**
     * The caller's own Host, edited in place on Save.
     */
    private final Host host;

    public EditServerEntryDialog(java.awt.Frame parent, Host host) {
        super(parent, true);
        this.host = host;
        initComponents();
        displayNameField.setText(host.getDisplayName());
        hostnameField.setText(host.getHostName());
        // The port is shown as decimal text and parsed back from that text on Save.
        portField.setText(Integer.toString(host.getPort()));
        // With no cached key there is nothing to forget, so the box is disabled and stays
        // unchecked, and Save cannot clear a key that does not exist.
        clearCachedKeyBox.setEnabled(host.getCachedKey() != null);
        // Pressing Enter triggers Save.
        getRootPane().setDefaultButton(saveButton);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {

        displayNameLabel = new javax.swing.JLabel();
        displayNameField = new javax.swing.JTextField();
        hostnameLabel = new javax.swing.JLabel();
        hostnameField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portField = new javax.swing.JTextField();
        clearCachedKeyBox = new javax.swing.JCheckBox();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edit Server");

        displayNameLabel.setText("Display name:");

        displayNameField.setColumns(20);

        hostnameLabel.setText("Hostname:");

        hostnameField.setColumns(20);

        portLabel.setText("Port:");

        portField.setColumns(6);

        clearCachedKeyBox.setText("Clear cached server key");
        // The tooltip describes what the next connection does; this dialog itself only sets the
        // cached key to null.
        clearCachedKeyBox.setToolTipText("Forget the server's key; the key it presents on the next connection is trusted and cached.");

        saveButton.setText("Save");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(displayNameLabel)
                            .addComponent(hostnameLabel)
                            .addComponent(portLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(displayNameField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(hostnameField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(portField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(clearCachedKeyBox)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(saveButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Gives Save and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, saveButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(displayNameLabel)
                    .addComponent(displayNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(hostnameLabel)
                    .addComponent(hostnameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(clearCachedKeyBox)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * changeDisplayName deletes the old files, the key file named after the old hostname among them,
     * and saves everything under the new name, so it comes after the other changes.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Both values are trimmed, so a name or hostname made only of spaces counts as missing,
        // and the dialog stays open with nothing changed.
        String displayName = displayNameField.getText().trim();
        String hostname = hostnameField.getText().trim();
        if(displayName.isEmpty() || hostname.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a display name and a hostname.", "Missing Entry", JOptionPane.ERROR_MESSAGE);
            return;
        }

        int port;
        try {
            // Surrounding spaces are trimmed first, so " 25565 " parses to 25565. Text such as
            // "25a", or an empty field, throws and is reported, again before any change to the
            // Host.
            port = Integer.parseInt(portField.getText().trim());
        } catch(NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "The port must be a number.", "Invalid Port", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // From here on the Host is modified in memory; these are the values changeDisplayName
        // writes out.
        host.setHostname(hostname);
        host.setPort(port);
        if(clearCachedKeyBox.isSelected())
            host.setCachedKey(null);
        try {
            host.changeDisplayName(displayName);
        } catch(IOException ex) {
            // On failure, the message is shown and logged, yet the dialog still closes and the
            // in-memory Host keeps the new hostname, port and cleared key.
            JOptionPane.showMessageDialog(this, "Error saving server: " + ex.getLocalizedMessage(), "Error Saving", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(EditServerEntryDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        dispose();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancel changes nothing, because the Host is only written in the Save handler.
        dispose();
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox clearCachedKeyBox;
    private javax.swing.JTextField displayNameField;
    private javax.swing.JLabel displayNameLabel;
    private javax.swing.JTextField hostnameField;
    private javax.swing.JLabel hostnameLabel;
    private javax.swing.JTextField portField;
    private javax.swing.JLabel portLabel;
    private javax.swing.JButton saveButton;

}
