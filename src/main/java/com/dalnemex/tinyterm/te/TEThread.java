/*
 * Looper thread that hosts the native engine and its event handler. Its halt and unhalt methods
 * let the engine thread block while the main thread shows a dialog.
 */
package com.dalnemex.tinyterm.te;

import android.os.Handler;
import android.os.Looper;

import com.dalnemex.tinyterm.CenCustomException;

public class TEThread extends Thread {
    private Handler mEventHandler;
    private volatile boolean halting = false;

    @Override
    public void run() {
        // prepare must come before new Handler(), so the handler binds to this thread's queue.
        // Posted events wait until init, including the native main, returns and loop starts.
        Looper.prepare();
        mEventHandler = new Handler();
        try {
            TEApplication.init();
        } catch (CenCustomException e) {
            e.printStackTrace();
        }
        Looper.loop();
    }

    /**
     * Sleeps in long slices and leaves only through an interrupt, which clears halting.
     */
    public void halt() {
        halting = true;
        while (halting) {
            try {
                Thread.sleep(100000);
            } catch (InterruptedException e) {
                halting = false;
            }
        }
    }

    /**
     * Interrupts only while halting, so a stray unhalt does not interrupt the thread at other
     * times.
     */
    public void unhalt() {
        if (halting) {
            interrupt();
        }
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }
}
