// Stand-in for the native hev-socks5-tunnel behind com.torrezo.lama_core.HevTunnel, as a
// Robolectric shadow of that Kotlin object: a run blocks until quit is called, then answers 0.
// evicted is left to Robolectric's stub of the native, which answers 0 (nothing is evicted).
package com.torrezo.shadows;

import com.torrezo.lama_core.HevTunnel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HevTunnel.class)
public class ShadowHevTunnel {
    private boolean running;
    private boolean quitAsked;

    /** Blocks until [quit]; interrupts do not end a run, as they do not end hev's. */
    @Implementation
    protected synchronized int run(String yaml, int fd) {
        running = true;
        quitAsked = false;
        boolean interrupted = false;
        while (!quitAsked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        running = false;
        if (interrupted) Thread.currentThread().interrupt();
        return 0;
    }

    /** Ends the current run; without one there is nothing to quit. */
    @Implementation
    protected synchronized void quit() {
        if (!running) return;
        quitAsked = true;
        notifyAll();
    }
}
