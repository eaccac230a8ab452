/*
 * Swing panel that shows chat traffic in a read-only text area and sends what the user types to
 * ClientCore when Enter is released. As a ChatUpdateTarget it receives chat, login and logout
 * events from outside. Each event is appended as a new line that starts with "\n". The input area
 * is cleared after each Enter, whether sending succeeded or not.
 */
package net.alvono.adminbuddy.client.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultCaret;

import net.alvono.adminbuddy.client.ChatUpdateTarget;
import net.alvono.adminbuddy.client.ClientCore;

public class ChatPanel extends JPanel implements ChatUpdateTarget {

    private ClientCore core;

    // Variables declaration - do not modify
    private JTextArea chatMessagesTextArea;
    private JScrollPane chatInputScrollPane;
    private JScrollPane chatMessagesScrollPane;
    private JTextArea chatInputTextArea;

    public ChatPanel(ClientCore core) {
        // initComponents must run first because it creates chatMessagesTextArea, whose caret is
        // configured next. ALWAYS_UPDATE makes the caret follow text appended from any thread, so
        // the view keeps scrolling to the newest line.
        initComponents();
        ((DefaultCaret) chatMessagesTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // core is read only inside the key handler, so it is set before any keystroke can reach
        // that handler.
        this.core = core;
    }

    /**
     * Returns the live display area, so callers can read or change the shown history directly.
     */
    public JTextArea getChatMessagesTextArea() {
        return chatMessagesTextArea;
    }

    private void initComponents() {

        chatInputScrollPane = new JScrollPane();
        chatInputTextArea = new JTextArea();
        chatMessagesScrollPane = new JScrollPane();
        chatMessagesTextArea = new JTextArea();

        chatInputTextArea.setColumns(20);
        chatInputTextArea.setLineWrap(true);
        chatInputTextArea.setRows(5);
        // The listener fires on key release. By then the Enter keystroke has already been inserted
        // into the area, so the text read in the handler includes that newline.
        chatInputTextArea.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent evt) {
                chatInputTextAreaKeyReleased(evt);
            }
        });
        chatInputScrollPane.setViewportView(chatInputTextArea);

        // The display is read-only. Content enters it only through the append calls in the
        // ChatUpdateTarget methods.
        chatMessagesTextArea.setEditable(false);
        chatMessagesTextArea.setColumns(20);
        chatMessagesTextArea.setLineWrap(true);
        chatMessagesTextArea.setRows(5);
        chatMessagesScrollPane.setViewportView(chatMessagesTextArea);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Both scroll panes share the full width. The input pane prefers 398 px and may stretch to
        // any width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(chatMessagesScrollPane)
                .addComponent(chatInputScrollPane, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
                .addContainerGap())
                );
        // The message pane takes all extra height, from a preferred 268 px upward. The input pane
        // stays at its preferred height, about five rows.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chatMessagesScrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chatInputScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                );
    }

    private void chatInputTextAreaKeyReleased(KeyEvent evt) {//GEN-FIRST:event_chatInputTextAreaKeyReleased
        // Only Enter triggers sending; every other key just edits the text.
        if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // Whitespace-only input, such as "   \n", is discarded without contacting the core.
            if(chatInputTextArea.getText().trim().isEmpty()) {
                evt.consume();
                chatInputTextArea.setText("");
            } else {
                try {
                    // The untrimmed text is sent, including the newline typed with Enter.
                    core.pushChatMessage(chatInputTextArea.getText());
                } catch(IOException ex) {
                    // On failure the user sees a dialog and the error is logged. The input is
                    // still cleared below, so the unsent text is not kept.
                    JOptionPane.showMessageDialog(this, "Error sending mesage: " + ex, "Error", JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(ChatPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                evt.consume();
                chatInputTextArea.setText("");
            }
        }
    }//GEN-LAST:event_chatInputTextAreaKeyReleased

    @Override
    public synchronized void addMessage(ChatMessage msg) {
        chatMessagesTextArea.append("\n" + msg.toString(true));
    }

    @Override
    public void addLoginMessage(String player) {
        // For example, player "Steve" appends the line "Steve logged in.".
        chatMessagesTextArea.append("\n" + player + " logged in.");
    }

    @Override
    public void addLogoutMessage(String player, String reason) {
        // The reason is appended as given, for example "Steve logged out because: Disconnected".
        chatMessagesTextArea.append("\n" + player + " logged out because: " + reason);
    }

}
