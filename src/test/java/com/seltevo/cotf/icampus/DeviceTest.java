/*
 * Robolectric tests of how MainActivity registers the device and reports it to the stub school
 * server, and how it handles standby and power-schedule state. A repeating Timer running on real
 * time posts the device status and fetches the standby times, so some waits run up to 40 seconds.
 * Other tests stop that schedule and call the activity's methods directly instead.
 * helperHandleDeviceStartOrShutdown keeps its state in static HYConfig fields (shutDownFlag,
 * shutDownForceTime, shutDownFlagForce) and in forceShutdownCount, and reports which branch it
 * took through the prefix of the tvBeginTime text. The tests set those fields and read that
 * prefix.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.SchoolServer;

/** Device registration and status, the standby and power schedule. */
public class DeviceTest extends AppTestBase {
    /** Every power-schedule broadcast DeviceUtil knows, for any model. */
    private static final List<String> POWER_ACTIONS = Arrays.asList("android.intent.action.sendkey",
            "android.56iq.intent.action.setpoweronoff", "android.intent.action.setpoweronoff",
            "android.intent.action.gz.setpoweronoff", "com.ostar.schedule.config.set");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the app's own time pattern so the times handed to the activity parse the way its own
     * do.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat(HYConfig.TimeStyle);
    private String uuid;

    @Before
    public void setUp() throws Exception {
        uuid = new DeviceUuid(app).getDeviceUuidString();
        configure(school.getUrl());
    }

    /**
     * Reads a private MainActivity field by reflection, so tests can check state that has no
     * accessor.
     */
    private static Object field(MainActivity activity, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /** This device's status posts (a run of an earlier test's schedule may still post its own). */
    private List<SchoolServer.Call> statusCalls() {
        // Keeps only posts whose deviceId is this device's uuid.
        List<SchoolServer.Call> calls = school.getCalls("/api/device/sendStatus");
        calls.removeIf(c -> !uuid.equals(c.params.get("deviceId")));
        return calls;
    }

    private String tips(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvBeginTime)).getText().toString();
    }

    /**
     * Wall-clock time shifted by whole minutes and formatted; for example at(30) is now plus
     * 1,800,000 ms, and at(-10) is ten minutes ago.
     */
    private String at(long offsetMinutes) {
        return fmt.format(new Date(System.currentTimeMillis() + offsetMinutes * 60000));
    }

    @Test
    public void deviceRegistersAndPostsItsScreenOnTheSchedule() throws Exception {
        MainActivity activity = startMain();
        assertTrue(waitFor(() -> school.getDevice(uuid) != null));   // unknown device -> /api/device/add
        SchoolServer.Device device = school.getDevice(uuid);
        // The registration carries the running model, version "2.103" and school "1001".
        assertEquals(Build.MODEL, device.model);
        assertEquals("2.103", device.versionApp);
        assertEquals("1001", device.schoolId);

        assertTrue(waitFor(() -> !statusCalls().isEmpty(), 40000));   // first run 10 s after the start (Timer, real time)
        SchoolServer.Call status = statusCalls().get(0);
        // The status post carries a non-empty screen image, and the server stores that same image
        // on the device.
        assertTrue(status.params.get("image").length() > 0);
        assertEquals(status.params.get("image"), device.statusImage);
        assertTrue(waitFor(() -> !school.getCalls("/api/device/standby").isEmpty()));   // same run

        // Stopping the schedule clears the timer field to null.
        activity.stopSchedule();
        assertNull(field(activity, "timer"));
    }

    // Rules: device info answers, and no status while the Aoying board is powered off
    @Test
    public void deviceInfoUpdatesAndStatusPause() throws Exception {
        MainActivity activity = startMain();
        // The schedule is stopped first so timed runs cannot add requests between the manual calls
        // below.
        activity.stopSchedule();
        assertTrue(waitFor(() -> school.getDevice(uuid) != null));
        SchoolServer.Device device = school.getDevice(uuid);
        // Changes the server's record so the next info call sees a class and a version different
        // from the app's.
        device.classId = "101";
        device.className = "一年级1班";
        device.versionApp = "1.0";
        deviceInfo(activity);   // another version on record: registered again, with the class
        assertTrue(waitFor(() -> school.getCalls("/api/device/add").size() == 2));
        // The repeated registration now carries the class name, and the class and school ids are
        // stored in HYConfig and shared preferences.
        assertEquals("一年级1班", school.getCalls("/api/device/add").get(1).params.get("class_name"));
        assertEquals("101", HYConfig.classID);
        assertEquals("一年级1班", HYConfig.className);
        assertEquals(device.id, HYConfig.deviceId);
        assertEquals("101", activity.sp.getString("classID", ""));
        assertEquals("1001", activity.sp.getString("schoolID", ""));

        // Baseline count of info requests; the two calls below should add exactly one.
        int infos = school.getCalls("/api/device/get/" + uuid + "/info").size();
        deviceInfo(activity);   // class known: no request
        // Clearing the class from both HYConfig and preferences forces the next call to fetch the
        // info again.
        HYConfig.className = "";
        activity.sp.edit().putString("classID", "").commit();
        deviceInfo(activity);   // same version: no new registration
        assertTrue(waitFor(() -> activity.sp.getString("classID", "").equals("101")));
        assertEquals(infos + 1, school.getCalls("/api/device/get/" + uuid + "/info").size());
        assertEquals(2, school.getCalls("/api/device/add").size());

        // The power-off broadcast sets the shutdown flag.
        app.sendBroadcast(new Intent("com.ostar.schedule.power.off"));
        idle();
        assertTrue(HYConfig.isShutdownForAoYing);
        int sent = statusCalls().size();
        // While it is set, a status update blanks and hides the web view, and no post is expected;
        // the count after power-on proves this.
        activity.updateDeviceStatus();
        idle();
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        app.sendBroadcast(new Intent("com.ostar.schedule.power.on"));
        idle();
        assertFalse(HYConfig.isShutdownForAoYing);
        activity.updateDeviceStatus();
        // After power-on, the same call posts exactly one status.
        assertTrue(waitFor(() -> statusCalls().size() > sent));
        assertEquals(sent + 1, statusCalls().size());
    }

    @Test
    public void standbyTimesScheduleTheShutdown() throws Exception {
        // Standby begins 30 minutes from now and ends 10 hours from now.
        String begin = at(30);
        String end = at(600);
        school.setStandby(uuid, begin, end);
        MainActivity activity = startMain();
        activity.checkShutDownTime();   // as the schedule's previous run does
        // the next run hands the times to closeAndOpenScreen -> helperHandleDeviceStartOrShutdown
        assertTrue(waitFor(() -> tips(activity).startsWith("（1.关机设置）"), 40000));
        // The tips text shows the begin and end times joined by the dash pair.
        assertTrue(tips(activity).contains(begin + "——" + end));
        assertTrue(HYConfig.shutDownFlag);
        // A second standby request means the run that set the shutdown has finished.
        assertTrue(waitFor(() -> school.getCalls("/api/device/standby").size() == 2));   // the run has ended
        // Robolectric's model has no power board: DeviceUtil sends no schedule and stores no times.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction(), POWER_ACTIONS.contains(sent.getAction()));
        }
        // The stored shutdown time is the literal text "null", not an empty value.
        assertEquals("null", activity.sp.getString("shutdown_time", ""));
    }

    // Rules: the shutdown branches and the boot/shutdown broadcast flags
    @Test
    public void shutdownBranchesAndBootFlags() throws Exception {
        MainActivity activity = startMain();
        activity.stopSchedule();
        String later = at(60);
        String end = at(600);

        // A system shutdown broadcast sets both flags and persists the broadcast flag in
        // preferences.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertTrue(HYConfig.shutdownBoardcastCall);
        assertTrue(HYConfig.shutDownFlag);
        assertTrue(activity.sp.getBoolean("shutdownBoardcastCall", false));
        String before = tips(activity);
        // While a shutdown is already under way, the helper leaves the tips text unchanged.
        activity.helperHandleDeviceStartOrShutdown(later, end);   // shutting down already: nothing set
        assertEquals(before, tips(activity));

        // Boot completion clears those flags and starts HYLauncherActivity. NEW_TASK is required
        // because a receiver starts it from outside an activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(HYConfig.shutdownBoardcastCall);
        assertFalse(HYConfig.shutDownFlag);
        assertFalse(activity.sp.getBoolean("shutdownBoardcastCall", true));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(HYLauncherActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Branches 1 to 3: the first setting of a shutdown, then the same begin time as the forced
        // time (already set), then a different begin time (set again).
        activity.helperHandleDeviceStartOrShutdown(later, end);
        assertTrue(tips(activity).startsWith("（1.关机设置）"));
        assertTrue(HYConfig.shutDownFlag);
        HYConfig.shutDownForceTime = later;
        activity.helperHandleDeviceStartOrShutdown(later, end);
        assertTrue(tips(activity).startsWith("（2.--关机已设置）"));
        activity.helperHandleDeviceStartOrShutdown(at(90), end);
        assertTrue(tips(activity).startsWith("（3.--重新设置关机--）"));

        // A shutdown set for about now that has not happened: retried after five more runs.
        HYConfig.shutDownForceTime = at(0);
        activity.forceShutdownCount = 0;
        for (int i = 0; i < 5; i++) {
            activity.helperHandleDeviceStartOrShutdown(later, end);
            assertTrue(tips(activity).startsWith("（12.已设置关机,关机中）"));
        }
        activity.helperHandleDeviceStartOrShutdown(later, end);
        assertTrue(tips(activity).startsWith("（13.关机逻辑，没有关机，重新设置关机）"));

        // With no shutdown in progress, a begin time just passed gives branch 10, while one ten
        // minutes old forces a shutdown five minutes later and sets shutDownFlagForce.
        HYConfig.shutDownFlag = false;
        activity.helperHandleDeviceStartOrShutdown(at(0), end);     // passed under 2 minutes ago
        assertTrue(tips(activity).startsWith("（10.正常关机2分钟内）"));
        activity.helperHandleDeviceStartOrShutdown(at(-10), end);   // passed longer ago: forced, 5 min on
        assertTrue(tips(activity).startsWith("（20.设置关机顺延5分钟）"));
        assertTrue(HYConfig.shutDownFlagForce);
        HYConfig.shutDownFlag = true;
        // A forced time ten minutes in the past, with the shutdown flag set, reports branch 22 and
        // clears both flags.
        HYConfig.shutDownForceTime = at(-10);
        activity.helperHandleDeviceStartOrShutdown(at(-10), end);   // forced 10 min ago: flags cleared
        assertTrue(tips(activity).startsWith("（22.已设置强制关机,强制关机中）"));
        assertFalse(HYConfig.shutDownFlagForce);
        assertFalse(HYConfig.shutDownFlag);
    }
}
