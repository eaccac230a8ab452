/*
 * A thread that busy-waits until its volatile shutdown flag is set, holding a client session
 * reference. The signal methods set the flag and interrupt the thread. The loop does not check for
 * interrupts, so only the flag ends it.
 */
package net.alvono.adminbuddy.daemon.task;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.alvono.adminbuddy.shaded.net.alvono.core.io.ClientSession;

public class BabysitClientTask extends Thread {

    private ClientSession client;
    private volatile boolean shutdown;

    private ObjectOutputStream oos;
    private ObjectInputStream ois;

    public BabysitClientTask(ClientSession client) {
        this.client = client;
        this.shutdown = false;
    }

    @Override
    public void run() {
        //spins until a shutdown is signalled
        while(!shutdown) {
        }
    }

    public void signalShutdownAndWait(long millis) throws InterruptedException {
        shutdown = true;
        synchronized(this) {
            this.interrupt();
            // Waits on the thread's own monitor, which the runtime notifies when the thread ends,
            // so this returns on exit or after millis.
            wait(millis);
        }

    }

    public void signalShutdown() {
        shutdown = true;

        synchronized(this) {
            this.interrupt();
        }
    }
}
