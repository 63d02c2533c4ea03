/*
 * Sends short pulses to output lines. Each public setter starts a thread that drives a line to one
 * level, then uses a one-shot Timer to drive it back 100 ms later. The b3, c1 and c3 lines are
 * written through shell commands in setCommand. setOpenSignalForShiShang drives pin 259 through
 * Gpio and exports and unexports it around each write. getInstanceHandle hands out a
 * java.util.logging Handler built on first use, whose methods do nothing.
 */
package com.seltevo.cotf.icampus.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class HYGateManager {

      private static Handler handler = null;
      /**
       * Built on the first call and reused after that; publish, flush and close are empty, so
       * records given to it are dropped.
       */
      public static Handler getInstanceHandle(){

          if(handler == null){
              handler = new Handler() {
                  @Override
                  public void publish(LogRecord logRecord) {

                  }

                  @Override
                  public void flush() {

                  }

                  @Override
                  public void close() throws SecurityException {

                  }
              };
          }

          return handler;
      }

    /**
     * The line ends at the opposite level: true gives high then low, and false gives low then
     * high. The call returns at once, because the work runs on a new thread.
     */
    @SuppressLint("DefaultLocale")
    public static void setC1(final boolean isHighSignal){
        Thread thread = new Thread(){
            @Override
            public void run() {
                setCommand(isHighSignal,"c1");
                // The timer's thread ends with its one task.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setCommand(!isHighSignal,"c1");
                        timer.cancel();
                    }
                };
                timer.schedule(task,100);
            }
        };
        thread.start();
    }

    /**
     * Same pulse as setC1, on line c3.
     */
    @SuppressLint("DefaultLocale")
    public static void setC3(final boolean isHighSignal){
        Thread thread = new Thread(){
            @Override
            public void run() {
                setCommand(isHighSignal,"c3");
                // The timer's thread ends with its one task.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setCommand(!isHighSignal,"c3");
                        timer.cancel();
                    }
                };
                timer.schedule(task,100);
            }
        };
        thread.start();
    }

    /**
     * Same pulse as setC1, on line b3.
     */
    @SuppressLint("DefaultLocale")
    public static void setB3(final boolean isHighSignal){
        Thread thread = new Thread(){
            @Override
            public void run() {
                setCommand(isHighSignal,"b3");
                // The timer's thread ends with its one task.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setCommand(!isHighSignal,"b3");
                        timer.cancel();
                    }
                };
                timer.schedule(task,100);
            }
        };
        thread.start();
    }

    /**
     * Always high first, then low after 100 ms, on the port the enum picks; a null type throws
     * from the switch.
     */
    @SuppressLint("DefaultLocale")
    public static void setOpenSignal(HYIOPORT type){
        String ioPort = null;
        switch (type){
            case HYIOPORT_B3:
                ioPort = "b3";
                break;
            case HYIOPORT_C1:
                ioPort = "c1";
                break;
            case HYIOPORT_C3:
                ioPort = "c3";
                break;
        }
        final String finalIoPort = ioPort;
        Thread thread = new Thread(){
            @Override
            public void run() {
                setCommand(true,finalIoPort);
                // The timer's thread ends with its one task.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setCommand(false,finalIoPort);
                        timer.cancel();
                    }
                };
                timer.schedule(task,100);
            }
        };
        thread.start();

    }

    public static void setOpenSignalForShiShang(){

        Log.d("app", "setOpenSignalForShiShang");

        Thread thread = new Thread(){
            @Override
            public void run() {

                // Each write is wrapped in an export and an unexport, so the pin's sysfs entry is
                // removed again after both the high and the low write.
                Gpio.gpioExport(259);
                Gpio.writeGpio(259,1);
                Gpio.gpioUnExport(259);

                // The timer's thread ends with its one task.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Gpio.gpioExport(259);
                        Gpio.writeGpio(259,0);
                        Gpio.gpioUnExport(259);
                        timer.cancel();
                    }
                };

                timer.schedule(task,100);
            }
        };
        thread.start();

    }


    /**
     * Runs five shell commands through ShellUtils, each in its own call. The fourth writes the
     * level: for example, true with c1 gives echo 1 > /sys/devices/virtual/adw/adwdev/adwgpioc1.
     */
    private static void setCommand(boolean isHighSignal, String ioPort){
        ShellUtils.execCommand("adb root",true);
        ShellUtils.execCommand("adb shell",true);
        ShellUtils.execCommand("adb amount",true);
        ShellUtils.execCommand(String.format("echo %d > /sys/devices/virtual/adw/adwdev/adwgpio%s",isHighSignal? 1 : 0, ioPort),true);
        ShellUtils.execCommand("exit",true);
    }


    /**
     * The three lines that setOpenSignal maps to b3, c1 and c3.
     */
    public enum HYIOPORT{
        HYIOPORT_B3,
        HYIOPORT_C1,
        HYIOPORT_C3
    }
}
