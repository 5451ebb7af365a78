/*
 * Shared support for AppStart and MainActivityTest: it starts the server host, waits on a
 * condition while running the main looper, and records a method call's reply. await exists because
 * the app's worker threads post back to the main looper, which Robolectric runs only when told to.
 */
package com.ralvatro.digital_vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import results.MethodResult;

import servers.ServerHost;

/**
 * The host's part of a run: the server list stand-in, and the main looper idled while the app's
 * worker threads finish.
 */
public final class Host {
    public static final File SAMPLE = new File("stubs/sample");

    private Host() {
    }

    /** Runs the main looper, its clock going as the real one, until done holds; ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles 10 ms of looper time and then sleeps 10 ms. The sleep lets worker
        // threads progress, and idleFor moves the clock by the same amount, so delayed posts fire
        // close to real time. The ten seconds count only the sleeps, so wall time can be longer.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after each idle, so a condition that is already true returns after one idle
            // and no sleep.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static void serve(File folder) {
        try {
            ServerHost.serve(folder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One method call's reply, as the UI side receives it. */
    public static final class Reply implements MethodResult {
        /**
         * volatile because the reply may be written on a worker thread while await reads it on the
         * test thread. The other fields are written before answered, so they are visible once
         * answered reads true.
         */
        public volatile boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }
}
