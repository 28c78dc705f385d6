/*
 * Launches the Go toolchain binaries under the app's files directory as child processes with
 * GOROOT, GOPATH and TMPDIR set, and coordinates their shutdown. run executes a tool to completion
 * and returns its text, while start only launches it. The public process, stdout, stdin and
 * resultListener fields are read by OutputReader, ProcessWaiter and stop. The running and stopping
 * flags and the exit latch are shared with those threads: the reader counts the latch down at the
 * end of output, the waiter awaits it before calling stop, and stop's cleanup runs on the main
 * thread and reports through onFinished.
 */
package com.pridalia.angoide.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class GoRunner {
    /**
     * Each tool's path is relative to getInstallDir.
     */
    public enum Tool {
        GO("bin/go"),
        GOFMT("bin/gofmt"),
        GOLINT("bin/golint");

        public String path;

        Tool(String path) {
            this.path = path;
        }
    }

    public static interface CommandResultListener {
        void onChar(char c);

        void onFinished(boolean crashed);
    }

    public static class Result {
        public final String error;
        public final String output;

        public Result(String output, String error) {
            this.error = error;
            this.output = output;
        }
    }

    public Context context;
    public CommandResultListener resultListener;

    public Thread outputThread;

    /**
     * running marks a live process; stopping is true while a stop is in progress, so isRunning
     * reports false during shutdown.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    AtomicBoolean stopping = new AtomicBoolean(false);

    /**
     * Starts true; stop's cleanup clears it.
     */
    public AtomicBoolean active = new AtomicBoolean(true);

    public Thread waitThread;
    public Process process;

    /**
     * start() arms a count-one latch for each process. OutputReader counts it down at the end of
     * the output, and so does stop.
     */
    CountDownLatch exitLatch = new CountDownLatch(0);

    /**
     * Used by the reader and waiter threads to post error toasts to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public BufferedReader stdout;
    public BufferedWriter stdin;

    public GoRunner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Blocks until the tool's output ends; because start merges stderr into stdout, all of the
     * tool's text arrives in output.
     */
    public final Result run(Tool tool, String[] args) throws IOException {
        Process process = start(tool, args);

        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        String error = IOUtils.toString(process.getErrorStream(), "UTF-8");
        // The output has ended; this also closes the process's streams.
        process.destroy();

        running.set(false);
        return new Result(output, error);
    }

    public final Process start(Tool tool, String[] arguments) throws IOException {
        // The absolute tool path becomes the first argument, e.g. GO with {"build", "/p/main.go"}
        // becomes {filesDir/go/bin/go, "build", "/p/main.go"}.
        arguments = ArrayUtils.addAll(new String[]{getToolFile(tool).getAbsolutePath()}, arguments);

        File goEnvDirectory = GoUtils.getGoDir();
        if (!goEnvDirectory.exists()) {
            FileUtils.forceMkdir(goEnvDirectory);
        }

        File cacheDirectory = context.getCacheDir();

        ProcessBuilder pb = new ProcessBuilder(arguments);
        pb.environment().put("TMPDIR", cacheDirectory.getAbsolutePath());
        pb.environment().put("GOROOT", getInstallDir().getAbsolutePath());
        pb.environment().put("GOPATH", goEnvDirectory.getAbsolutePath());
        // Stdout and stderr share one stream, so a single reader sees both.
        pb.redirectErrorStream(true);

        pb.directory(goEnvDirectory);

        if (tool == Tool.GO) {
            // If go [run|build] with file, set directory to file's
            if (arguments.length >= 3) {
                String command = arguments[1];
                if ("run".equals(command) || "build".equals(command)) {
                    // The third argument is taken as the file, e.g. go build /p/main.go runs in
                    // /p; a parent that doesn't exist keeps the Go directory as the working
                    // directory.
                    File path = new File(arguments[2]);
                    File parent = path.getParentFile();
                    if (parent != null && parent.exists()) {
                        pb.directory(parent);
                    }
                }
            }
        }

        // Set only once the process has started, so that a failed start leaves nothing running.
        Process process = pb.start();
        // A fresh one-count latch for each process; the initial zero-count latch lets any await
        // return at once before the first start.
        exitLatch = new CountDownLatch(1);
        running.set(true);
        return process;
    }

    public final File getToolFile(Tool tool) {
        return new File(getInstallDir(), tool.path);
    }

    public final File getInstallDir() {
        return new File(context.getFilesDir(), "go");
    }

    /**
     * Returns false and does nothing when a stop is already in progress; otherwise it runs
     * cleanup, directly when on the main thread or posted to it, and returns true before a posted
     * cleanup has run.
     */
    public final boolean stop(final boolean failed) {
        if (stopping.getAndSet(true))
            return false;

        Runnable cleanup = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                // A stop that arrives after an earlier one has cleaned up finds nothing to close.
                if (stdout == null) {
                    stopping.set(false);
                    return;
                }
                try {
                    stdin.close();
                    stdout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (process != null) {
                    process.destroy();
                }
                process = null;
                stdout = null;
                outputThread = null;
                waitThread = null;

                // The listener is told before it is dropped; failed is true when ProcessWaiter saw
                // a nonzero exit code.
                if (resultListener != null) {
                    resultListener.onFinished(failed);
                }

                resultListener = null;

                running.set(false);
                stopping.set(false);
                active.set(false);
                // Releases any thread still waiting on the latch, such as ProcessWaiter when the
                // reader has not finished.
                exitLatch.countDown();
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup.run();
        } else {
            new Handler(context.getMainLooper()).post(cleanup);
        }

        return true;
    }

    /**
     * Becomes false as soon as a stop starts, even before its cleanup has run.
     */
    public final boolean isRunning() {
        return running.get() && !stopping.get();
    }
}
