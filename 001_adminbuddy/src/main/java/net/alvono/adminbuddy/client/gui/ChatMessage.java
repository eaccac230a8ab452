/*
 * Holds one chat message as an immutable sender name and text plus the local time at which the
 * object was built. It formats itself as "name: text", optionally prefixed with the hour, minute
 * and second.
 */
package net.alvono.adminbuddy.client.gui;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Represents a remote chat message
 */
public class ChatMessage implements Serializable {

    private final String playerName;
    private final String message;
    private final Calendar timestamp;

    public ChatMessage(String senderName, String message) {
        this.playerName = senderName;
        this.message = message;
        // The timestamp records when this object was constructed in this JVM, using the default
        // time zone and locale.
        this.timestamp = Calendar.getInstance();
    }

    /**
     * @return the playerName
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the timestamp
     */
    public Calendar getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", playerName, message);
    }

    public String toString(boolean showTimestamp) {
        if(showTimestamp) {
            // Fields are not zero-padded, so a message at 9:05:03 prints as "(9:5:3) name: text".
            // HOUR_OF_DAY gives a 24-hour clock.
            return String.format("(%d:%d:%d) %s: %s", timestamp.get(Calendar.HOUR_OF_DAY), timestamp.get(Calendar.MINUTE), timestamp.get(Calendar.SECOND), playerName, message);
        } else {
            return toString();
        }

    }

}
