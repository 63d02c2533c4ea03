package com.seltevo.cotf.icampus.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Logs this process's CPU share and the app / device memory every period on a scheduled executor.
 * start() is a no-op while sampling already runs, so repeated init/start calls keep one schedule.
 */
public class Sampler {
    private static final String TAG = "Sampler";
    private static Sampler instance;

    private Context context;
    private long periodMillis;
    private ScheduledExecutorService scheduler;
    private long lastTotalCpu = -1;
    private long lastAppCpu = -1;

    public static synchronized Sampler getInstance() {
        if (instance == null) {
            instance = new Sampler();
        }
        return instance;
    }

    public synchronized void init(Context context, long periodMillis) {
        this.context = context.getApplicationContext();
        this.periodMillis = periodMillis;
    }

    public synchronized void start() {
        if (scheduler != null || context == null || periodMillis <= 0) {
            return;
        }
        // A daemon thread: sampling never keeps the process alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    sampleCpu();
                    sampleMemory();
                } catch (Exception e) {
                    Log.e(TAG, "sample failed: " + e);
                }
            }
        }, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * CPU share of this process since the previous sample, from /proc/stat and /proc/self/stat
     * jiffies. Logs -1 when they cannot be read.
     */
    private void sampleCpu() {
        long totalCpu = readTotalCpu();
        long appCpu = readAppCpu();
        if (totalCpu < 0 || appCpu < 0) {
            Log.d(TAG, "cpu = -1");
            return;
        }
        if (lastTotalCpu >= 0 && totalCpu > lastTotalCpu) {
            double rate = 100.0 * (appCpu - lastAppCpu) / (totalCpu - lastTotalCpu);
            Log.d(TAG, String.format("cpu = %.2f%%", rate));
        }
        lastTotalCpu = totalCpu;
        lastAppCpu = appCpu;
    }

    private void sampleMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        Log.d(TAG, "memory: app heap used = " + (usedHeap >> 10) + "KB, max = " + (runtime.maxMemory() >> 10)
                + "KB; device available = " + (memoryInfo.availMem >> 10) + "KB, total = " + (memoryInfo.totalMem >> 10)
                + "KB, low = " + memoryInfo.lowMemory);
    }

    private static long readTotalCpu() {
        String line = readFirstLine("/proc/stat");
        if (line == null || !line.startsWith("cpu")) {
            return -1;
        }
        String[] parts = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < parts.length; i++) {
            total += Long.parseLong(parts[i]);
        }
        return total;
    }

    private static long readAppCpu() {
        String line = readFirstLine("/proc/self/stat");
        if (line == null) {
            return -1;
        }
        // Fields after the ")" closing the process name: state is first, utime and stime are the
        // 12th and 13th (fields 14 and 15 of the whole line).
        String[] parts = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
        return Long.parseLong(parts[11]) + Long.parseLong(parts[12]);
    }

    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
