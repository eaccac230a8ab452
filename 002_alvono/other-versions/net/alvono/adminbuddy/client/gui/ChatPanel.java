/*
 * Shows a chat log above an input box for one client connection. When Enter is released in the
 * input box, its text is sent through ClientCore. As a ChatUpdateTarget, the panel receives
 * incoming messages, logins and logouts, and appends each one as a new line in the read-only log
 * area. The components are built before the ClientCore passed to the constructor is stored, and
 * only the key handler uses it.
 */
package net.alvono.adminbuddy.client.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.text.DefaultCaret;

import net.alvono.adminbuddy.client.ChatUpdateTarget;
import net.alvono.adminbuddy.client.ClientCore;

public class ChatPanel extends JPanel implements ChatUpdateTarget {

	/**
	 * Gets each outgoing message. It is set once in the constructor and is read only when Enter is
	 * released, which can only happen after construction.
	 */
	private ClientCore core;
	private JTextArea chatMessagesTextArea;
	private JScrollPane chatInputScrollPane;
	private JScrollPane chatMessagesScrollPane;
	private JTextArea chatInputTextArea;

	/**
	 * Creates new form ChatPanel
	 */
	public ChatPanel(ClientCore core) {
		initComponents();
		((DefaultCaret) chatMessagesTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		this.core = core;
	}

	/**
	 * Returns the live log component itself, so a caller can read or change the log outside the
	 * three append methods.
	 */
	public JTextArea getChatMessagesTextArea() {
		return chatMessagesTextArea;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		chatInputScrollPane = new JScrollPane();
		chatInputTextArea = new JTextArea();
		chatMessagesScrollPane = new JScrollPane();
		chatMessagesTextArea = new JTextArea();

		chatInputTextArea.setColumns(20);
		chatInputTextArea.setLineWrap(true);
		// Five rows sets the input's preferred height, which the vertical layout below keeps
		// fixed.
		chatInputTextArea.setRows(5);
		chatInputTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				chatInputTextAreaKeyReleased(evt);
			}
		});
		chatInputScrollPane.setViewportView(chatInputTextArea);

		chatMessagesTextArea.setEditable(false);
		chatMessagesTextArea.setColumns(20);
		chatMessagesTextArea.setLineWrap(true);
		chatMessagesTextArea.setRows(5);
		chatMessagesScrollPane.setViewportView(chatMessagesTextArea);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(chatMessagesScrollPane)
								.addComponent(chatInputScrollPane, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
								.addContainerGap())
				);
		// The log takes all spare height (default 268, no maximum) while the input stays at its
		// preferred size beneath it.
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(chatMessagesScrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(chatInputScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
				);
	}

	private void chatInputTextAreaKeyReleased(KeyEvent evt) {
		// Only Enter sends; every other key just edits the text.
		if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
			try {
				core.pushChatMessage(chatInputTextArea.getText());
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, "Error sending mesage: " + ex, "Error", JOptionPane.ERROR_MESSAGE);
				Logger.getLogger(ChatPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
			// The input is cleared after every send attempt, so after a failure the message has to
			// be typed again.
			evt.consume();
			chatInputTextArea.setText("");
		}
	}


	@Override
	public synchronized void addMessage(ChatMessage msg) {
		// Each entry begins with a newline rather than ending with one, so the log starts with an
		// empty first line and the caret sits after the newest text.
		chatMessagesTextArea.append("\n" + msg.toString(true));
	}

	@Override
	public void addLoginMessage(String player) {
		chatMessagesTextArea.append("\n" + player + " logged in.");
	}

	@Override
	public void addLogoutMessage(String player, String reason) {
		chatMessagesTextArea.append("\n" + player + " logged out because: " + reason);
	}
}
