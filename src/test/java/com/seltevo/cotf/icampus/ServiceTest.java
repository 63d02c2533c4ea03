/*
 * Tests the app's background parts under Robolectric: the BootService foreground check, the
 * default uncaught-exception handler's restart path, the boot-completed broadcast, the daily log
 * file under the external download folder and the keep rules of FileUtils.deleteFile. Each test
 * drives the component through Robolectric shadows (running processes, alarms, killed pids,
 * toasts, log, started activities) and asserts on what it started, scheduled or wrote.
 * Process-wide state that tests change is put back in restore after every test: the default
 * exception handler, the recorded killed pids and the FileManager singleton.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.seltevo.cotf.icampus.service.BootService;
import com.seltevo.cotf.icampus.storage.FileManager;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.UnCeHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class ServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when JUnit builds the instance for a test, so restore can undo a
     * setDefaultUncaughtExceptionHandler made inside the test, as
     * nullThrowableGoesToThePreviousHandler does.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The killed-pid list in ShadowProcess is static, so without clearing it a later
        // wasKilled(myPid) check would see this test's kill.
        ShadowProcess.clearKilledProcesses();
        // Drops the singleton so the next test's FileManager opens a writer in that test's storage
        // folder.
        resetFileManager();
    }

    /** Lets one BootService check run with the given package on top; returns what it started. */
    private Intent bootServiceTick(String topPackage) throws Exception {
        // A single process, pid 1, whose name and package list are both the given package.
        ActivityManager.RunningAppProcessInfo top =
                new ActivityManager.RunningAppProcessInfo(topPackage, 1, new String[]{topPackage});
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow's list is what ActivityManager reports as running, so the given package is
        // the only foreground process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(top));
        // Runs work that is already queued, so the wait below reacts only to what the service
        // posts.
        idle();
        ServiceController<BootService> service = Robolectric.buildService(BootService.class).create();
        // Waits up to 10 s, polling every 10 ms, and leaves as soon as the main looper has queued
        // work; this is how the helper notices that the service's check has posted its result.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs the posted work, so any startActivity it makes is recorded before the service is
        // destroyed.
        idle();
        service.destroy();
        // Null when nothing was started, which the own-app and exit cases rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootServiceRelaunchesTheLauncher() throws Exception {
        // Any other package in the foreground makes the service bring HYLauncherActivity back, and
        // NEW_TASK is needed because the start does not come from an activity.
        Intent started = bootServiceTick("com.android.launcher3");
        assertEquals(HYLauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootServiceLeavesOwnAppAndExitingAppAlone() throws Exception {
        assertNull(bootServiceTick(app.getPackageName()));
        assertEquals("当前Activity：" + app.getPackageName(), ShadowLog.getLogsForTag("BootService").get(0).msg);
        // With exitFlag set, even a foreign package on top starts nothing.
        HYConfig.exitFlag = true;
        assertNull(bootServiceTick("com.android.launcher3"));
    }

    @Test
    public void crashSchedulesRestartOfTheLauncher() throws Exception {
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The application itself installs UnCeHandler as the default handler.
        assertTrue(crashHandler instanceof UnCeHandler);
        // Robolectric's Process.killProcess only records the pid, so the whole path runs safely.
        crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertRestartScheduledAndKilled();
        assertEquals("程序异常退出，1分钟后重启", ShadowToast.getTextOfLatestToast());

        // a crash on a worker thread without a Looper (the schedule's Timer, the thread pool)
        final Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(() -> crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        worker.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        worker.start();
        // The 10 s bound keeps a hung handler from blocking the test run.
        worker.join(10000);
        assertNull(failed[0]);
        assertRestartScheduledAndKilled();
    }

    /** The restart alarm for the launcher is set and the process killed; both are then cleared. */
    private void assertRestartScheduledAndKilled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Null here, when no alarm was set, fails the test with a NullPointerException on the next
        // line.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // RTC compares against wall-clock time, which matches triggerAtTime being later than
        // currentTimeMillis.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(HYLauncherActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Cancelling and clearing let the second crash in crashSchedulesRestartOfTheLauncher be
        // checked on its own alarm and kill, not on the first one.
        alarms.cancel(alarm.operation);
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void nullThrowableGoesToThePreviousHandler() {
        // Starts non-null, so assertNull only passes if the previous handler was really called and
        // passed the null on.
        final Throwable[] seen = {new Throwable()};
        // Set before the UnCeHandler is built, so this lambda is the default in place when it is
        // constructed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        new UnCeHandler((MyApplication) app).uncaughtException(Thread.currentThread(), null);
        assertNull(seen[0]);
        // A null throwable neither schedules the restart nor kills the process.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bootCompletedClearsShutdownFlagsAndStartsTheLauncher() {
        // The flag is set both in the stored Settings and in the HYConfig statics, so the test
        // shows that boot clears both.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("shutdownBoardcastCall", true).commit();
        HYConfig.shutDownFlag = true;
        HYConfig.shutdownBoardcastCall = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HYLauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The default passed is true, so false proves the key was written as false and not just
        // left unset.
        assertFalse(app.getSharedPreferences("Settings", 0).getBoolean("shutdownBoardcastCall", true));
        assertFalse(HYConfig.shutDownFlag || HYConfig.shutdownBoardcastCall);
    }

    /**
     * Drives both log writers, MainActivity's and FileManager's, into one daily file and then
     * checks that a writer still open on an earlier day's file switches to the current one.
     */
    @Test
    public void dailyLogFileUnderHYDownload() throws Exception {
        MainActivity activity = startMain();
        // Drops any instance made during startMain so the one below is built for this test's
        // storage folder.
        resetFileManager();
        FileManager fileManager = FileManager.FileManagerInstance(activity);
        File log = new File(Environment.getExternalStorageDirectory(), "HYDownload/" + fileManager.logName());
        String text = read(log);
        // Each entry starts with a yyyy/MM/dd HH:mm:ss stamp and a full-width colon; (?s) lets .*
        // run across the lines that follow.
        assertTrue(text, text.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d：APP-监控：Start\n.*"));
        assertTrue(text, text.contains("：App-监控：onResume\n"));
        fileManager.putContentIntoLogFile("开关机-取消设置，清空设置队列");
        for (int i = 0; i < 6; i++) {
            activity.putContentIntoLogFileWithType();
        }
        activity.putContentIntoLogFile("APP-重置：输入密码错误");
        text = read(log);
        assertTrue(text, text.contains("：开关机-取消设置，清空设置队列\n"));
        // After six putContentIntoLogFileWithType calls the file holds a stamp line, then five
        // dots, a tab and one dot, then the password entry.
        assertTrue(text, text.matches("(?s).*\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\n\\.{5}\t\\.\n"
                + "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d：APP-重置：输入密码错误"));
        // readLog returns the file's text with one more trailing newline.
        assertEquals(text + "\n", activity.readLog());

        // Writers still open on the day before's file (as after midnight): the day's name has
        // changed, so the next lines go to the new day's file.
        File dayBefore = new File(log.getParentFile(), "log-20000101.txt");
        // Both writers keep a private mWriter and mWriterName; pointing them at the earlier file
        // makes them look as if opened before midnight.
        for (Object writer : new Object[]{fileManager, activity}) {
            Field open = writer.getClass().getDeclaredField("mWriter");
            Field name = writer.getClass().getDeclaredField("mWriterName");
            open.setAccessible(true);
            name.setAccessible(true);
            open.set(writer, new FileWriter(dayBefore, true));
            name.set(writer, dayBefore.getName());
        }
        fileManager.putContentIntoLogFile("开关机-新的一天");
        activity.putContentIntoLogFileWithType();
        activity.putContentIntoLogFile("APP-监控：新的一天");
        text = read(log);
        // A single type call on the new day gives a blank line, a stamp line and one dot.
        assertTrue(text, text.matches("(?s).*：开关机-新的一天\n\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\n\\.\n"
                + "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d：APP-监控：新的一天"));
        // The earlier file stays empty, so no line went through the stale writer.
        assertEquals("", read(dayBefore));
    }

    @Test
    public void deleteFileKeepsSettingsXmlAndDatabases() throws Exception {
        // The TemporaryFolder rule removes these folders after the test.
        File data = tmp.newFolder("data");
        File prefs = new File(data, "shared_prefs");
        File cache = new File(data, "cache");
        File dbOwner = tmp.newFolder("db");
        for (File f : new File[]{new File(prefs, "Settings.xml"), new File(prefs, "Other.xml"),
                new File(cache, "page.html"), new File(dbOwner, "databases/app.db")}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // The two trees are deleted separately: data holds the xml and cache files, dbOwner holds
        // the databases folder.
        FileUtils.deleteFile(data);
        FileUtils.deleteFile(dbOwner);
        assertTrue(new File(prefs, "Settings.xml").exists());
        // Any other xml in shared_prefs and the whole cache folder are removed.
        assertFalse(new File(prefs, "Other.xml").exists() || cache.exists());
        assertTrue(new File(dbOwner, "databases/app.db").exists());
        FileUtils.deleteFile(new File(prefs, "Settings.xml"));
        // Settings.xml survives even when passed to deleteFile directly.
        assertTrue(new File(prefs, "Settings.xml").exists());
    }

    private static String read(File f) throws Exception {
        // Decodes as UTF-8 because the log lines contain non-ASCII text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** FileManager keeps its first log writer for the process; a test's storage folder is new. */
    private static void resetFileManager() throws Exception {
        // Reflection is needed because the static instance field is private; setting it to null
        // makes the next FileManagerInstance call build a new one.
        Field instance = FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
