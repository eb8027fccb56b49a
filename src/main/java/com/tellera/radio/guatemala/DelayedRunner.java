package com.tellera.radio.guatemala;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start until cancel. Starting a
 * runner that already runs changes nothing.
 */
public class DelayedRunner {
    private static final long DELAY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            DelayedRunner.this.runnable.run();
            DelayedRunner.this.handler.postDelayed(this, DELAY_MILLIS);
        }
    };

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.repeater, DELAY_MILLIS);
        }
    }

    public void cancel() {
        this.running = false;
        this.handler.removeCallbacks(this.repeater);
    }
}
