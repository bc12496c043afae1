package com.xk72.io;

import java.io.IOException;
import java.io.InputStream;

/** Reads streams to their end in the background, so a child process never stalls on a full pipe. */
public final class StreamDrainer {

    private StreamDrainer() {
    }

    /** Reads the stream to its end on a daemon thread, then closes it. */
    public static void drain(final InputStream in) {
        // Each call starts its own thread, so one process with two streams uses two threads.
        Thread thread = new Thread("StreamDrainer") {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    // The data read is thrown away; only reaching the end matters.
                    while (in.read(buffer) != -1) {
                        // discard
                    }
                } catch (IOException e) {
                    // the stream ended
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        };
        // As a daemon, the thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
