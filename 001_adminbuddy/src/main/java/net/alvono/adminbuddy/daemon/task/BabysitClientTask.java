package net.alvono.adminbuddy.daemon.task;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.alvono.core.io.ClientSession;

/**
 *Task tied to a client connection; it currently only spins until shut down.
 */
public class BabysitClientTask extends Thread {
    private ClientSession client;
    private volatile boolean shutdown;
    private ObjectOutputStream oos;
    private ObjectInputStream ois;
    
    public BabysitClientTask(ClientSession client) {
        this.client = client;
        shutdown = false;
    }
    
    @Override
    public void run() {
        while(!shutdown) {
            
        }
    }
    
    /**
     * Signals the task to shutdown, with a maximum wait time.
     * If the task doesn't terminate within <code>millis</code>, the task is assumed hung.<br>
     * If this method lasts the full duration of millis, we're left with no guarantee that the task didn't hang.
     * @param millis maximum time to wait, in milliseconds
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void signalShutdownAndWait(long millis) throws InterruptedException {
        shutdown = true;
        synchronized(this) {
            this.interrupt();
            this.wait(millis);
        }
    }
    
    public void signalShutdown() {
        shutdown = true;
        synchronized(this) {
            this.interrupt();
        }
    }
}
