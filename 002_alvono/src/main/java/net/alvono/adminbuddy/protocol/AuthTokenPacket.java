/*
 * Carries an integer token from server to client; on receipt the client core's auth-token handler
 * gets that token.
 */
package net.alvono.adminbuddy.protocol;

import java.io.Serializable;

import net.alvono.adminbuddy.client.ClientCore;

public class AuthTokenPacket implements ServerPacket, Serializable {

    private final int token;

    public AuthTokenPacket(int token) {
        this.token = token;
    }

    @Override
    public void onClientReceive(ClientCore client) {
        client.onAuthTokenReceived(token);
    }

}
