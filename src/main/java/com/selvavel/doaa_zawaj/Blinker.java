/*
 * Repeating main-thread timer. The wrapped task runs the tick and then reposts itself every
 * interval ms for as long as running stays true. Callers start it by setting running and posting
 * task to handler, and stop it by clearing running.
 */
package com.selvavel.doaa_zawaj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval ms on the main thread. Callers post task once and set running;
 * clearing running (and removing task) stops it.
 */
public class Blinker {
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable task;
    long interval = 500;
    boolean running;

    public Blinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // running is checked after the tick, so a tick that clears it ends the cycle
                // without another post.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
