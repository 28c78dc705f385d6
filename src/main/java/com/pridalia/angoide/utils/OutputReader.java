/*
 * Background thread that reads the runner's output one character at a time and hands each
 * character to the result listener on the main thread. Each character is queued and one poster run
 * is posted per character, so each post delivers at most one character, in arrival order. The
 * thread ends once a read gives no character and the runner is no longer running, and then it
 * counts down the exit latch that ProcessWaiter awaits.
 */
package com.pridalia.angoide.utils;

import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class OutputReader extends Thread {
    final GoRunner runner;

    public OutputReader(GoRunner runner) {
        super();
        this.runner = runner;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(runner.context.getMainLooper());
        final Queue<Character> queue = new LinkedBlockingQueue<>();

        Runnable poster = new Runnable() {
            @Override
            public void run() {
                if (runner.resultListener != null && !queue.isEmpty())
                    runner.resultListener.onChar(queue.poll());
            }
        };

        while (true) {
            try {
                int c = -1;
                if (runner.stdout != null) {
                    c = runner.stdout.read();
                }
                if (c >= 0) {
                    queue.add((char) c);
                    mainHandler.post(poster);
                } else if (!runner.running.get()) {
                    runner.exitLatch.countDown();
                    return;
                }

            } catch (final IOException e) {
                // Only the call that actually begins the stop shows the error toast, so a stop
                // already under way stays quiet.
                if (runner.stop(false)) {
                    runner.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(runner.context, "Error: " + e, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }
    }
}
