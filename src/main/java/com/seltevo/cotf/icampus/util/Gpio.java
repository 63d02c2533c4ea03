package com.seltevo.cotf.icampus.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The Gpio class is used to control the gpio-pins of an Android development board
 * through the sysfs interface.
 */

public class Gpio {
    private static final String TAG = "Gpio";
    private static final String mPathStr = "/sys/class/gpio/gpio";
    private static final String mExportStr = "/sys/class/gpio/export";
    private static final String mUnExportStr = "/sys/class/gpio/unexport";
    private static final String mDirectionStr = "/direction";
    private static final String mValueStr = "/value";

    /**
     * Set gpio high or low
     *
     * @param num: the global gpio number of the pin
     * @param status: 1 is high, 0 is low
     * @return value: if ok, return 0; -1 if the pin can't be set to output
     */
    public static int writeGpio(int num, int status) {
        // The pin must read back as output before the write; it is switched to output when needed.
        String valuePath = composePinPath(num).concat(mValueStr);
        if (getMulSel(num) == 1) {
        } else {
            if (setMulSel(num, 1) == 1) {
            } else {
                return -1;
            }
        }
        // Sent through a root shell, and the trailing exit ends that session. 0 means the shell has
        // run the command; its result is not checked.
        String cmdStr = "echo " + status + " > " + valuePath + "\nexit\n";
        execCmd(cmdStr);
        return 0;
    }

    /**
     * Read gpio data (high or low)
     *
     * @param num: the global gpio number of the pin
     * @return value: if 1, is high; if 0, is low; else return -1 is error
     */
    public static int readGpio(int num) {
        String valuePath = composePinPath(num).concat(mValueStr);
        // The pin must read back as input before reading; it is switched to input when needed.
        if (getMulSel(num) == 0) {

        } else {
            if (setMulSel(num, 0) == 0) {
            } else {
                return -1;
            }
        }

        BufferedReader bReader;
        try {
            bReader = new BufferedReader(new FileReader(valuePath));
            String mStatus = bReader.readLine();
            // Only an exact "1" or "0" is accepted. Anything else, including null at end of
            // stream, yields -1.
            if ("1".equals(mStatus) || "0".equals(mStatus)) {
                bReader.close();
                return Integer.parseInt(mStatus);
            } else {
                bReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Set the state of pin (input/output)
     *
     * @param num: the global gpio number of the pin
     * @param value: 1 to output, 0 to input.
     * @return value: the state read back by getMulSel
     */

    public static int setMulSel(int num, int value) {
        String directionPath = composePinPath(num).concat(mDirectionStr);
        File file = new File(directionPath);
        // Exporting creates the pin's sysfs directory; without it the direction file does not
        // exist.
        if (!file.exists()) {
            gpioExport(num);
        }
        if (value == 0) {
            String cmdStr = "echo in > " + directionPath + "\nexit\n";
            execCmd(cmdStr);
            Log.d(TAG, "execute cmd = " + cmdStr);
        } else {
            String cmdStr = "echo out > " + directionPath + "\nexit\n";
            execCmd(cmdStr);
            Log.d(TAG, "execute cmd = " + cmdStr);
        }
        // execCmd waits for the shell, so this read-back shows the direction it set.
        return getMulSel(num);
    }

    /**
     * Get the state of pin (input or output)
     *
     * @param num: the global gpio number of the pin
     * @return value: if 1, output, 0 is input; else return -1: device disconnected
     */
    public static int getMulSel(int num) {
        String directionPath = composePinPath(num).concat(mDirectionStr);
        File file = new File(directionPath);
        // The export is awaited, so the direction file is there once the pin could be exported.
        if (!file.exists()) {
            gpioExport(num);
        }
        BufferedReader bReader;
        try {
            bReader = new BufferedReader(new FileReader(directionPath));
            String mState = bReader.readLine();
            if ("out".equals(mState)) {
                bReader.close();
                return 1;
            } else if ("in".equals(mState)) {
                bReader.close();
                return 0;
            } else {
                bReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Export the pin number, otherwise when using call setMulSel you will receive an No this Dir.
     *
     * @param num: the global gpio number of the pin
     */
    public static void gpioExport(int num) {
        String cmdStr = "echo " + num + " > " + mExportStr + "\nexit\n";
        execCmd(cmdStr);
        Log.d(TAG, "execute cmd = " + cmdStr);
    }

    /**
     * Unexport the pin number.
     *
     * @param num: the global gpio number of the pin
     */
    public static void gpioUnExport(int num) {
        String cmdStr = "echo " + num + " > " + mUnExportStr + "\nexit\n";
        execCmd(cmdStr);
        Log.d(TAG, "execute cmd = " + cmdStr);
    }

    /**
     * Combine string(Gpio base dir + the gpio number).
     *
     * @param num: the global gpio number of the pin
     * @return value: the sysfs directory of the pin
     */
    private static String composePinPath(int num) {
        // e.g. num 259 gives "/sys/class/gpio/gpio259".
        String numstr = Integer.toString(num);
        String pinPath = null;
        pinPath = mPathStr.concat(numstr);
        return pinPath;
    }

    /**
     * Run a command through su with ROOT permission.
     *
     * @param cmd: the cmd string written to the su shell.
     */
    private static void execCmd(String cmd) {
        // Each call starts a fresh su process, writes the script to its stdin and waits for it to
        // end, then closes its streams. Where su is missing, only a stack trace is printed.
        try {
            Process su = Runtime.getRuntime().exec("/system/xbin/su");
            su.getOutputStream().write(cmd.getBytes());
            su.getOutputStream().close();
            su.waitFor();
            su.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
