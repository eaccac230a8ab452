/*
 * Modal dialog that collects a label and an RSA key length, generates the key pair when Create is
 * pressed, and keeps the result for the caller. Because the dialog is modal, setVisible(true)
 * blocks the caller until one of the handlers disposes it. After that, getCreatedLKP returns the
 * new identity or null. Only a successful Create leaves a non-null result; Cancel clears it, and
 * closing the window never sets it.
 */
package net.alvono.adminbuddy.client.gui.dialog;

import java.awt.Cursor;

import javax.swing.JOptionPane;

import net.alvono.core.crypto.Keys;
import net.alvono.core.crypto.persist.LabeledKeyPair;

/**
 * Creates a new identity: a label and a fresh RSA key pair of the chosen length.
 */
public class CreateIdentityDialog extends javax.swing.JDialog {

    /**
     * Null until Create succeeds; the Create handler sets it just before calling dispose.
     */
    private LabeledKeyPair createdLKP;

    public CreateIdentityDialog(java.awt.Frame parent) {
        // true makes the dialog modal, which is what lets the caller read the result right after
        // showing it.
        super(parent, true);
        initComponents();
        // Pressing Enter in any field triggers Create.
        getRootPane().setDefaultButton(createButton);
        setLocationRelativeTo(parent);
    }

    /**
     * @return the created identity, or null when the dialog was cancelled or closed
     */
    public LabeledKeyPair getCreatedLKP() {
        return createdLKP;
    }

    private void initComponents() {

        labelLabel = new javax.swing.JLabel();
        labelField = new javax.swing.JTextField();
        keyLengthLabel = new javax.swing.JLabel();
        keyLengthComboBox = new javax.swing.JComboBox<>();
        createButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Create Identity");

        labelLabel.setText("Label:");

        labelField.setColumns(20);

        keyLengthLabel.setText("Key length:");

        // The model holds Integer items, which is why the handler can cast the selection straight
        // to Integer.
        keyLengthComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new Integer[] { 2048, 3072, 4096 }));
        // Autoboxes to an Integer equal to a model item, so 2048 starts selected; a value absent
        // from this non-editable list would leave the selection unchanged.
        keyLengthComboBox.setSelectedItem(2048);

        createButton.setText("Create");
        createButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createButtonActionPerformed(evt);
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
                            .addComponent(labelLabel)
                            .addComponent(keyLengthLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(labelField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(keyLengthComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(createButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Gives Create and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, createButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelLabel)
                    .addComponent(labelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(keyLengthLabel)
                    .addComponent(keyLengthComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(createButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Key generation runs on the event thread; the wait cursor shows it is busy.
     */
    private void createButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Trimming first means a label of only spaces counts as empty: "   " becomes "", the error
        // is shown, and the dialog stays open.
        String label = labelField.getText().trim();
        if(label.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a label for the identity.", "No Label", JOptionPane.ERROR_MESSAGE);
            return;
        }

        int keyLength = (Integer) keyLengthComboBox.getSelectedItem();
        // The finally block restores the normal cursor even if generation throws; in that case
        // dispose is skipped, the dialog stays open, and createdLKP keeps its earlier value.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            createdLKP = new LabeledKeyPair(label, Keys.newRSAKeyPair(keyLength));
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        dispose();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancel always leaves the caller with null, whatever was stored before.
        createdLKP = null;
        dispose();
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JButton createButton;
    private javax.swing.JComboBox<Integer> keyLengthComboBox;
    private javax.swing.JLabel keyLengthLabel;
    private javax.swing.JTextField labelField;
    private javax.swing.JLabel labelLabel;

}
