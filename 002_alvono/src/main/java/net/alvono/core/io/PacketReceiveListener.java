/*
 * Callback contract with one method that takes incoming data as an untyped Object, which
 * implementations must cast themselves.
 */
package net.alvono.core.io;

public interface PacketReceiveListener {
    public void onPacketReceive(Object data);
}
