package com.kongqw.serialportlibrary;

import android.util.Log;

import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the serial-port library's SerialPortManager (no serial device here).
 *
 * openSerialPort opens the given device file and a reader thread hands its bytes to
 * onDataReceived as they come: it polls what is available every 20 ms, so a regular file is read
 * like a tail (bytes appended later come too) and a FIFO may be reopened by new writers. The baud
 * rate is not used. closeSerialPort stops the thread and closes the file. Opening a FIFO waits in
 * the reader thread until a writer opens it.
 */
public class SerialPortManager {

    private static final String TAG = "SerialPortManager";
    private static final long POLL_MS = 20;

    private OnSerialPortDataListener onSerialPortDataListener;
    private volatile boolean open;
    private Thread readThread;

    public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        this.onSerialPortDataListener = listener;
        return this;
    }

    /**
     * False when the device file is not there or cannot be read.
     */
    public boolean openSerialPort(final File device, int baudRate) {
        Log.i(TAG, "openSerialPort " + device + " baudRate " + baudRate);
        if (device == null || !device.exists() || !device.canRead()) {
            Log.e(TAG, "openSerialPort: cannot read " + device);
            return false;
        }
        open = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(device);
            }
        }, "SerialPortManager-read");
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    public void closeSerialPort() {
        open = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
    }

    private void readLoop(File device) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(device);
            byte[] buffer = new byte[1024];
            while (open) {
                int available = in.available();
                if (available <= 0) {
                    Thread.sleep(POLL_MS);
                    continue;
                }
                int n = in.read(buffer, 0, Math.min(available, buffer.length));
                if (n > 0 && open && onSerialPortDataListener != null) {
                    onSerialPortDataListener.onDataReceived(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + device + " failed: " + e);
        } catch (InterruptedException e) {
            // closeSerialPort
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
