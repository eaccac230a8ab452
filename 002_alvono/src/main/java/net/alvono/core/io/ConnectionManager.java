/*
 * Owns the object streams of one connection: any thread may send through writeObject, while the
 * daemon thread from startListenThread reads and dispatches. The closed flag ends the read loop
 * and makes shutdown run once, and the latch holds dispatch until setPacketListener is called. The
 * shutdown hook must be set before the connection ends, or it is never called.
 */
package net.alvono.core.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One object connection: writes are flushed at once, and a listen thread hands every object read
 * to the packet listener, holding the first ones until a listener is set. The shutdown hook runs
 * once, when either end closes the connection.
 */
public class ConnectionManager {
    private final ObjectOutputStream oos;
    private final ObjectInputStream ois;
    private final AtomicBoolean closed;
    private final CountDownLatch listenerSet;
    /**
     * Volatile because the caller's thread writes it and the listen thread reads it; the latch
     * also orders the first write before the first read.
     */
    private volatile PacketReceiveListener packetListener;
    private volatile Callable<?> shutdownHook;

    public ConnectionManager(ObjectOutputStream oos, ObjectInputStream ois) {
        this.oos = oos;
        this.ois = ois;
        closed = new AtomicBoolean(false);
        listenerSet = new CountDownLatch(1);
    }

    public synchronized void writeObject(Object o) throws IOException {
        oos.writeObject(o);
        // reset clears the table of objects already written, so an object sent again after a
        // change goes out in full and not as a back-reference to its old state.
        oos.reset();
        oos.flush();
    }

    public void startListenThread() {
        Thread listener = new Thread("ConnectionManager listener") {
            @Override
            public void run() {
                try {
                    while(!closed.get()) {
                        Object packet = ois.readObject();
                        // Each packet waits here until setPacketListener counts the latch down;
                        // after that, await returns at once.
                        listenerSet.await();
                        packetListener.onPacketReceive(packet);
                    }
                } catch (IOException | ClassNotFoundException | InterruptedException ex) {
                    // Closing the stream makes readObject throw, so a failure after shutdown is
                    // expected and only failures on an open connection are logged.
                    if(!closed.get())
                        Logger.getLogger(ConnectionManager.class.getName()).log(Level.FINE, "Connection ended.", ex);
                } finally {
                    shutdown();
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    public void setPacketListener(PacketReceiveListener packetListener) {
        this.packetListener = packetListener;
        listenerSet.countDown();
    }

    public void setShutdownHook(Callable<?> shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

    public void shutdown() {
        // Only the first caller gets past this check, so a close from a caller and one from the
        // listen thread at the same time still run the hook once.
        if(!closed.compareAndSet(false, true))
            return;
        try {
            ois.close();
        } catch (IOException ex) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.FINE, null, ex);
        }
        try {
            oos.close();
        } catch (IOException ex) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.FINE, null, ex);
        }
        // Read once into a local so a concurrent setShutdownHook can't change it between the null
        // check and the call.
        Callable<?> hook = shutdownHook;
        if(hook != null) {
            try {
                hook.call();
            } catch (Exception ex) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
