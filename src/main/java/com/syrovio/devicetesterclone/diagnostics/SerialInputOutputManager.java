/*
 * Loops on a worker thread over one port: each pass reads for up to 100 ms, forwards what arrived,
 * then drains and writes everything writeAsync queued from other threads, with the shared buffer
 * guarded by its own lock.
 */
package com.syrovio.devicetesterclone.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs a port's read loop: received bytes go to the listener, and bytes queued by writeAsync are
 * written between reads. It runs until stop() or until the port fails.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 100;
    private static final int WRITE_TIMEOUT_MILLIS = 1000;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final byte[] mReadBuffer = new byte[4096];
    private final ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
    /**
     * Volatile so stop() from another thread is seen by the loop on its next pass, about one read
     * timeout later at most.
     */
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void writeAsync(byte[] data) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.write(data, 0, data.length);
        }
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        try {
            while (mRunning) {
                int len = mPort.read(mReadBuffer, READ_TIMEOUT_MILLIS);
                if (len > 0) {
                    // A copy, since mReadBuffer is reused by the next read.
                    mListener.onNewData(Arrays.copyOf(mReadBuffer, len));
                }
                byte[] outBuffer;
                synchronized (mWriteBuffer) {
                    // Taking and resetting inside the lock means bytes queued meanwhile go out on
                    // the next pass instead of being lost.
                    outBuffer = mWriteBuffer.toByteArray();
                    mWriteBuffer.reset();
                }
                if (outBuffer.length > 0) {
                    mPort.write(outBuffer, WRITE_TIMEOUT_MILLIS);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors after stop() are swallowed, such as a read failing on a port closed after
            // stopping.
            if (mRunning) mListener.onRunError(e);
        }
    }
}
