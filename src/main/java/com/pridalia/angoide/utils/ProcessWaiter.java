/*
 * Background thread that blocks until the runner's process exits, then ends the run by calling
 * stop with failed set for a nonzero exit code.
 */
package com.pridalia.angoide.utils;

import android.util.Log;
import android.widget.Toast;

public class ProcessWaiter extends Thread {
    final GoRunner runner;

    public ProcessWaiter(GoRunner runner) {
        super();
        this.runner = runner;
    }

    @Override
    public void run() {
        try {
            int exitValue = runner.process.waitFor();
            Thread.sleep(50);

            Log.w("godroid", "Process exited with code " + exitValue);

            // Clearing running lets OutputReader leave its loop at the end of output and count
            // down the latch that this thread then awaits.
            runner.running.set(false);
            runner.exitLatch.await();
            runner.stop(exitValue != 0);
        } catch (final InterruptedException e) {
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
