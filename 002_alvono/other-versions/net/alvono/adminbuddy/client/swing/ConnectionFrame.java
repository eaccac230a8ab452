/*
 * Swing start window for AdminBuddy that lists saved servers and identities from per-user config
 * directories and opens a connection with the chosen pair. The constructor builds the widgets,
 * creates the directories, loads both lists from disk, then creates a ClientCore and registers
 * this frame as its view. Toolbar buttons add, remove and edit entries and write each change to
 * the directories. Each change to the in-memory lists is pushed to its JList with setListData,
 * because the JList holds only an array snapshot. After a successful connect, a HostMasterFrame
 * takes over as the core's view and this frame is hidden.
 */
package net.alvono.adminbuddy.client.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.alvono.adminbuddy.client.AuthorizationException;
import net.alvono.adminbuddy.client.ClientCore;
import net.alvono.adminbuddy.client.ClientView;
import net.alvono.adminbuddy.client.Host;
import net.alvono.adminbuddy.client.JCEPolicyException;
import net.alvono.adminbuddy.client.ServerIdentityChangedException;
import net.alvono.adminbuddy.client.swing.dialog.CreateIdentityDialog;
import net.alvono.adminbuddy.client.swing.dialog.EditIdentityEntryDialog;
import net.alvono.adminbuddy.client.swing.dialog.EditServerEntryDialog;
import net.alvono.adminbuddy.shaded.net.alvono.core.crypto.persist.LabeledKeyPair;
import net.alvono.adminbuddy.shaded.net.alvono.core.io.Files;

public class ConnectionFrame extends JFrame implements ClientView {

	/**
	 * Resolves to <user.home>/.config/admin-buddy, so a home of /home/u gives
	 * /home/u/.config/admin-buddy. KEYS_DIR and HOSTS_DIR are its keys and hosts subdirectories.
	 * All three paths are fixed when the class loads.
	 */
	public static final File DATA_DIR = Files.join(System.getProperty("user.home"), ".config", "admin-buddy");
	public static final File KEYS_DIR = new File(DATA_DIR, "keys");
	public static final File HOSTS_DIR = new File(DATA_DIR, "hosts");
	/**
	 * In-memory copies of the entries on disk. The JLists show arrays copied from these lists, so
	 * each change here must be followed by setListData before it appears on screen.
	 */
	private final List<Host> hosts;
	private final List<LabeledKeyPair> keyPairs;
	/**
	 * Only created here. getActiveConnections returns this same list rather than a copy, so any
	 * change a caller makes is seen by every later caller.
	 */
	private final List<HostMasterFrame> activeConnections;
	private final ClientCore core;

	/**
	 * Creates new form ConnectionFrame
	 */
	public ConnectionFrame() {
		// initComponents must run first because the reload calls below fill hostsJList and
		// keysJList, which it creates.
		initComponents();
		this.hosts = new LinkedList<>();
		this.keyPairs = new LinkedList<>();
		this.activeConnections = new LinkedList<>();

		setIconImage(new ImageIcon(getClass().getResource("/gfx/icon.png")).getImage());

		// An IOException from setupFiles or reloadServerList skips the remaining steps and shows
		// one error dialog. The frame is still built and the core is still created, and any list
		// not yet loaded stays empty.
		try {
			System.out.println("Setting up files.");
			setupFiles();
			System.out.println("Loading identities");
			reloadIdentityList();
			System.out.println("Loading servers");
			reloadServerList();
		} catch(IOException ex) {
			JOptionPane.showMessageDialog(this, "Error loading configuration: " + ex.getLocalizedMessage(),
				"Error Reading from Disk", JOptionPane.ERROR_MESSAGE);
		}
		// Registering this frame as the view routes the core's notifications to the notify methods
		// below. This lasts until a successful connect hands the view to a HostMasterFrame.
		this.core = new ClientCore();
		this.core.setView(this);
	}

	public List<HostMasterFrame> getActiveConnections() {
		return activeConnections;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		hostsScrollPane = new JScrollPane();
		hostsJList = new JList<Host>();
		hostsLabel = new JLabel();
		hostsToolBar = new JToolBar();
		addHostnameButton = new JButton();
		removeHostnameButton = new JButton();
		editHostButton = new JButton();
		connectButton = new JButton();
		keysLabel = new JLabel();
		keysScrollPane = new JScrollPane();
		keysJList = new JList<LabeledKeyPair>();
		keysToolBar = new JToolBar();
		addKeysButton = new JButton();
		removeKeysButton = new JButton();
		editKeysButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("AdminBuddy - Connection Manager");

		hostsScrollPane.setViewportView(hostsJList);

		hostsLabel.setText("Servers");

		hostsToolBar.setFloatable(false);
		hostsToolBar.setRollover(true);

		addHostnameButton.setIcon(new ImageIcon(getClass().getResource("/gfx/list-add.png"))); // NOI18N
		addHostnameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addHostnameButtonActionPerformed(evt);
			}
		});
		hostsToolBar.add(addHostnameButton);

		removeHostnameButton.setIcon(new ImageIcon(getClass().getResource("/gfx/list-remove.png"))); // NOI18N
		removeHostnameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeHostnameButtonActionPerformed(evt);
			}
		});
		hostsToolBar.add(removeHostnameButton);

		editHostButton.setIcon(new ImageIcon(getClass().getResource("/gfx/system-run.png"))); // NOI18N
		editHostButton.setFocusable(false);
		editHostButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		editHostButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		editHostButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				editHostButtonActionPerformed(evt);
			}
		});
		hostsToolBar.add(editHostButton);

		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				connectButtonActionPerformed(evt);
			}
		});

		keysLabel.setText("Identities");

		keysScrollPane.setViewportView(keysJList);

		keysToolBar.setFloatable(false);
		keysToolBar.setRollover(true);

		addKeysButton.setIcon(new ImageIcon(getClass().getResource("/gfx/list-add.png"))); // NOI18N
		addKeysButton.setFocusable(false);
		addKeysButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		addKeysButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		addKeysButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addKeysButtonActionPerformed(evt);
			}
		});
		keysToolBar.add(addKeysButton);

		removeKeysButton.setIcon(new ImageIcon(getClass().getResource("/gfx/list-remove.png"))); // NOI18N
		removeKeysButton.setFocusable(false);
		removeKeysButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		removeKeysButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		removeKeysButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeKeysButtonActionPerformed(evt);
			}
		});
		keysToolBar.add(removeKeysButton);

		editKeysButton.setIcon(new ImageIcon(getClass().getResource("/gfx/system-run.png"))); // NOI18N
		editKeysButton.setFocusable(false);
		editKeysButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		editKeysButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		editKeysButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				editKeysButtonActionPerformed(evt);
			}
		});
		keysToolBar.add(editKeysButton);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, servers and identities sit in two columns with a preferred width of 212
		// each. The gap between them grows with the window, and Connect spans both columns
		// underneath.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(connectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(hostsLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(hostsToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addComponent(hostsScrollPane, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(keysLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(keysToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addComponent(keysScrollPane, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE))))
				.addContainerGap())
		);
		// Vertically, each toolbar is fixed at 25 beside its label, and each list starts at 279
		// and stretches. Connect sits 18 below the taller column.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(keysToolBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
							.addComponent(keysLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(keysScrollPane, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(hostsToolBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
							.addComponent(hostsLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(hostsScrollPane, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)))
				.addGap(18, 18, 18)
				.addComponent(connectButton)
				.addContainerGap())
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void addHostnameButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addHostnameButtonActionPerformed
		// showInputDialog returns null only when the user cancels or closes the prompt. Any
		// entered text goes on to create a host.
		String hostname = JOptionPane.showInputDialog(this, "Enter the server's hostname or IP.", "Add Server...", JOptionPane.QUESTION_MESSAGE);

		if(hostname == null)
			return;

		// The entered text is passed to Host twice, together with HOSTS_DIR.
		Host newHost = new Host(HOSTS_DIR, hostname, hostname);

		// The host is added and shown before it is saved. If saveYaml fails, it stays listed for
		// this session but is absent from HOSTS_DIR on the next load.
		hosts.add(newHost);

		hostsJList.setListData(hosts.toArray(new Host[hosts.size()]));

		try {
			newHost.saveYaml();
		} catch(IOException ex) {
			JOptionPane.showMessageDialog(this, "Error writing to file: " + ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}//GEN-LAST:event_addHostnameButtonActionPerformed

	private void removeHostnameButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeHostnameButtonActionPerformed
		Host sel = hostsJList.getSelectedValue();

		if(sel == null)
			return;

		// With no option type given, this dialog offers Yes, No and Cancel. JOptionPane's
		// OK_OPTION and YES_OPTION share the value 0, so only Yes continues; No, Cancel or closing
		// the dialog return early.
		int resp = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the host \"" + sel + "\"?");
		if(resp != JOptionPane.OK_OPTION)
			return;

		hosts.remove(sel);
		hostsJList.setListData(hosts.toArray(new Host[hosts.size()]));

		sel.delete();

	}//GEN-LAST:event_removeHostnameButtonActionPerformed

	private void addKeysButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addKeysButtonActionPerformed
		// The result is read right after setVisible returns, so this code relies on the dialog
		// blocking until the user closes it.
		CreateIdentityDialog d = new CreateIdentityDialog(this);
		d.setVisible(true);
		keyPairs.add(d.getCreatedLKP());
		try {
			// Each identity is stored in its own file named after its label, so a label of work is
			// written to keys/work.yml. The remove and edit handlers compute the same name. The
			// list is refreshed even when this write fails, so the new identity is shown but is
			// missing after the next reload from disk.
			d.getCreatedLKP().writeToYamlFile(new File(KEYS_DIR, d.getCreatedLKP().getLabel() + ".yml"));
		} catch(IOException ex) {
			JOptionPane.showMessageDialog(this, "Error writing identity to disk: " + ex.getLocalizedMessage(),
				"Error Saving", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
		keysJList.setListData(keyPairs.toArray(new LabeledKeyPair[keyPairs.size()]));
	}//GEN-LAST:event_addKeysButtonActionPerformed

	private void removeKeysButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeKeysButtonActionPerformed
		LabeledKeyPair sel = keysJList.getSelectedValue();

		if(sel == null)
			return;

		// This dialog uses YES_NO_OPTION. Choosing No, or closing it (CLOSED_OPTION, -1), leaves
		// the file in place.
		int resp = JOptionPane.showConfirmDialog(this, "Really delete the identity "
			+ sel.getLabel() + "?", "Confirm Deletion", JOptionPane.YES_NO_OPTION);

		System.out.println(resp);
		if(resp == JOptionPane.YES_OPTION) {
			File f = new File(KEYS_DIR, sel.getLabel() + ".yml");
			f.delete();
		}

		// The list is reloaded from KEYS_DIR whatever the answer, so the shown list comes from the
		// files on disk rather than from an in-memory removal.
		try {
			reloadIdentityList();
		} catch(FileNotFoundException ex) {
			JOptionPane.showMessageDialog(this, "Error loading identities: " + ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_removeKeysButtonActionPerformed

	private void editKeysButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editKeysButtonActionPerformed
		LabeledKeyPair sel = keysJList.getSelectedValue();

		if(sel == null)
			return;

		// The path is taken before the dialog opens because the dialog may change the label.
		// Afterwards the identity is rewritten as "<label>.yml" under its current label, and the old
		// file is deleted once that write has succeeded under another name.
		File oldFile = new File(KEYS_DIR, sel.getLabel() + ".yml");
		EditIdentityEntryDialog d = new EditIdentityEntryDialog(this, sel);
		d.setVisible(true);

		try {
			sel.writeToYamlFile(new File(KEYS_DIR, sel.getLabel() + ".yml"));
			if(!oldFile.getName().equals(sel.getLabel() + ".yml"))
				oldFile.delete();
		} catch(IOException ex) {
			JOptionPane.showMessageDialog(this, "Error saving identity to disk: " + ex, "Error", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
		}

	}//GEN-LAST:event_editKeysButtonActionPerformed

	private void editHostButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editHostButtonActionPerformed
		Host sel = hostsJList.getSelectedValue();

		if(sel == null)
			return;

		// Only opens the dialog on the selected Host. Nothing is saved or refreshed here after the
		// dialog closes.
		EditServerEntryDialog d = new EditServerEntryDialog(this, sel);
		d.setVisible(true);
	}//GEN-LAST:event_editHostButtonActionPerformed

	private void connectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_connectButtonActionPerformed
		Host host = hostsJList.getSelectedValue();
		LabeledKeyPair keys = keysJList.getSelectedValue();

		// The server is checked before the identity, so with neither selected only the server
		// message appears.
		if(host == null) {
			JOptionPane.showMessageDialog(this, "Please select a server.", "No Server Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(keys == null) {
			JOptionPane.showMessageDialog(this, "Please select an identity to connect with.", "No Identity Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}

		boolean success;
		try {
			// Each exception type caught below shows its own dialog and sets success to false, so
			// no new window opens. An identity change also shows a second, informational dialog
			// after the error.
			this.core.startConnection(keys, host);
			success = true;
		} catch(ServerIdentityChangedException ex) {
			notifyError("Server Identity Changed",
				"The server's identity has changed since the last time you connected to it.\n\n"
				+ "This could mean that someone is trying to trick you (MITM attack)!\n"
				+ "It could also mean that the server owner made a mistake and deleted their identity files\n\n"
				+ "You are STRONGLY advised to contact your server owner before continuing connecting.");
			notifyInfo("Information", "You can override this message by selecting the server, clicking 'edit', and clearing the cached key.");
			success = false;
		} catch(AuthorizationException ex) {
			notifyError("Not Authorized",
				"You're not authorized to connect to this server.");
			success = false;
		} catch(JCEPolicyException ex) {
			notifyError("JCE Policy Files Required", "Error: The server mandates stronger encryption than\n"
				+ "your current JCE policy will allow. Please install\n"
				+ "the \"JCE Unlimited Strength Jurisdiction Policy Files\"\n"
				+ "from Oracle or OpenJDK");
			success = false;
		} catch(IOException ex) {
			notifyError("Connection Error", "Error connecting: " + ex);
			success = false;
		}

		// The new HostMasterFrame receives this frame and the shared core. This frame is only
		// hidden, not disposed. The core's view is switched last, so later notifications go to the
		// new window.
		if(success) {
			HostMasterFrame f = new HostMasterFrame(this, this.core);
			f.setVisible(true);
			setVisible(false);
			this.core.setView(f);
		}
	}//GEN-LAST:event_connectButtonActionPerformed

	private void reloadIdentityList() throws FileNotFoundException {
		// Clearing first means a failed load leaves the list empty. The error is logged and shown
		// here, and the JList is still updated, so it then shows no identities.
		keyPairs.clear();

		try {
			keyPairs.addAll(LabeledKeyPair.loadKeyPairsInDir(KEYS_DIR));
		} catch(IOException ex) {
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
			this.notifyError("Error Loading Identities", "Error loading identities from disk: " + ex.getLocalizedMessage());
		}
		keysJList.setListData(keyPairs.toArray(new LabeledKeyPair[keyPairs.size()]));
	}

	private void reloadServerList() throws IOException {
		// Unlike reloadIdentityList, a load failure propagates to the caller after the list has
		// been cleared. In that case the JList keeps its previous contents, because setListData is
		// skipped.
		hosts.clear();
		hosts.addAll(Host.loadHostsInDir(HOSTS_DIR));
		hostsJList.setListData(hosts.toArray(new Host[hosts.size()]));
	}

	/**
	 * Creates each of the three directories that is missing, so the loaders that follow find them.
	 * Existing directories are left as they are.
	 */
	private void setupFiles() throws IOException {
		if(!DATA_DIR.exists())
			DATA_DIR.mkdirs();
		if(!KEYS_DIR.exists())
			KEYS_DIR.mkdirs();
		if(!HOSTS_DIR.exists())
			HOSTS_DIR.mkdirs();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String... args) {
		/* Set the Nimbus look and feel */
		for(UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
			System.out.println(laf.getName());
			// Nimbus is applied only when it is installed, with names compared case-insensitively;
			// otherwise the default look and feel stays. Every installed name is also printed.
			if(laf.getName().equalsIgnoreCase("Nimbus")) {
				try {
					UIManager.setLookAndFeel(laf.getClassName());
				} catch(ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
					Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}

		// Called before any frame exists, so the value is in place when the first window is
		// created.
		setGNOMETitle("AdminBuddy");

		ConnectionFrame f = new ConnectionFrame();
		f.pack();
		// A null argument centres the frame on the screen.
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	/**
	 * Writes title into the toolkit's private awtAppClassName field by reflection. A toolkit class
	 * without that field throws NoSuchFieldException, which is logged, and the method then returns
	 * with nothing changed.
	 */
	private static void setGNOMETitle(String title) {
		Toolkit xToolkit = Toolkit.getDefaultToolkit();
		Field awtAppClassNameField;

		try {
			awtAppClassNameField = xToolkit.getClass().getDeclaredField("awtAppClassName");
		} catch(NoSuchFieldException | SecurityException ex) {
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
			return;
		}

		awtAppClassNameField.setAccessible(true);

		try {
			awtAppClassNameField.set(xToolkit, title);
		} catch(IllegalArgumentException | IllegalAccessException ex) {
			Logger.getLogger(ConnectionFrame.class.getName()).log(Level.SEVERE, null, ex);
			return;
		}
	}

	/**
	 * Each notify method shows a modal JOptionPane over this frame, so the calling thread waits
	 * until the user dismisses it.
	 */
	@Override
	public void notifyError(String title, String msg) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void notifyWarning(String title, String msg) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void notifyInfo(String title, String msg) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Always throws, so the core must not call this while this frame is its view. After a
	 * successful connect, the view is a HostMasterFrame instead.
	 */
	@Override
	public void fireNotification(String msg) {
		throw new UnsupportedOperationException("Firing notifications not supported for connection frame.");
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton addHostnameButton;
	private JButton addKeysButton;
	private JButton connectButton;
	private JButton editHostButton;
	private JButton editKeysButton;
	/**
	 * hostsJList and keysJList show arrays copied from hosts and keyPairs. Their selections drive
	 * the remove, edit and connect handlers.
	 */
	private JList<Host> hostsJList;
	private JLabel hostsLabel;
	private JLabel keysLabel;
	private JScrollPane hostsScrollPane;
	private JScrollPane keysScrollPane;
	private JToolBar hostsToolBar;
	private JToolBar keysToolBar;
	private JList<LabeledKeyPair> keysJList;
	private JButton removeHostnameButton;
	private JButton removeKeysButton;
	// End of variables declaration//GEN-END:variables
}
