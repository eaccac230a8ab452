/*
 * Modal dialog that edits the label of an existing identity in place and shows its public key in
 * Base64 for copying to the server. The LabeledKeyPair passed in is shared with the caller. OK
 * writes the trimmed label straight into it, while Cancel or closing the window leaves it
 * untouched. The key pair itself is only read here, never changed.
 */
package net.alvono.adminbuddy.client.gui.dialog;

import javax.swing.JOptionPane;

import net.alvono.core.crypto.Keys;
import net.alvono.core.crypto.persist.LabeledKeyPair;

/**
 * Edits an identity's label and shows its public key as the one line the server's authorized_keys
 * takes. The caller saves the identity after the dialog closes.
 */
public class EditIdentityEntryDialog extends javax.swing.JDialog {

    /**
     * The caller's own object; only its label is written, and only by the OK handler.
     */
    private final LabeledKeyPair lkp;

    public EditIdentityEntryDialog(java.awt.Frame parent, LabeledKeyPair lkp) {
        super(parent, true);
        this.lkp = lkp;
        initComponents();
        // The fields are filled after initComponents, because that method creates them.
        labelField.setText(lkp.getLabel());
        // Keys.getBASE64ForKey turns the public key into the text shown; the area is read-only, so
        // the user can select and copy the key but not alter it.
        publicKeyTextArea.setText(Keys.getBASE64ForKey(lkp.getKeypair().getPublic()));
        // Moving the caret to 0 makes the scroll pane show the beginning of the long single line
        // rather than wherever setText left the caret.
        publicKeyTextArea.setCaretPosition(0);
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {

        labelLabel = new javax.swing.JLabel();
        labelField = new javax.swing.JTextField();
        publicKeyLabel = new javax.swing.JLabel();
        publicKeyScrollPane = new javax.swing.JScrollPane();
        publicKeyTextArea = new javax.swing.JTextArea();
        hintLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edit Identity");

        labelLabel.setText("Label:");

        labelField.setColumns(20);

        publicKeyLabel.setText("Public key:");

        // One row without line wrap keeps the key on a single line, as the hint asks. The
        // horizontal bar is always shown for scrolling along that line, and the vertical bar never
        // is, since there is only one row.
        publicKeyTextArea.setEditable(false);
        publicKeyTextArea.setColumns(40);
        publicKeyTextArea.setRows(1);
        publicKeyTextArea.setLineWrap(false);
        publicKeyScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        publicKeyScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        publicKeyScrollPane.setViewportView(publicKeyTextArea);

        hintLabel.setText("Add this line to the server's plugins/AdminBuddy/authorized_keys");

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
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
                        .addComponent(labelLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(publicKeyLabel)
                    .addComponent(publicKeyScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(hintLabel)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelLabel)
                    .addComponent(labelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(publicKeyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(publicKeyScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hintLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Blank or space-only input is refused with the dialog kept open, so this dialog never
        // gives the identity an empty label.
        String label = labelField.getText().trim();
        if(label.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a label for the identity.", "No Label", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The change goes straight into the shared object; there is no separate result for the
        // caller to read.
        lkp.setLabel(label);
        dispose();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Nothing has been written yet, so closing leaves the label as it was.
        dispose();
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel hintLabel;
    private javax.swing.JTextField labelField;
    private javax.swing.JLabel labelLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel publicKeyLabel;
    private javax.swing.JScrollPane publicKeyScrollPane;
    private javax.swing.JTextArea publicKeyTextArea;

}
