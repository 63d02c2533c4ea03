/*
 * Tests how the app starts and how MainActivity's settings UI behaves: application setup, the
 * launcher forwarding to MainActivity, the server-address dialog in its new, older and page modes,
 * HYConfig.updateHost, the admin menu opened by eleven quick taps with its password dialogs, the
 * tap counter in DeviceUtil and the device line shown by four taps. Tests press views with
 * performClick or shadow item clicks, run posted work with idle, and read results from the
 * Settings preferences, HYConfig statics, the WebView shadow's last URL, the latest dialog and
 * toast, and the log files. Network steps against the school server are awaited with waitFor.
 * DeviceUtil's static tap state is reset after every test.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltevo.cotf.icampus.service.BootService;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.UnCeHandler;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The start, the server dialog, the admin menu and the hidden debug line. */
public class StartTest extends AppTestBase {
    @After
    public void putBackStatics() throws Exception {
        // countClick holds the quick-tap run, so without resetting it the next test's taps would
        // start part way to eleven.
        DeviceUtil.countClick = 0;
        // the next test's first tap must not count as quick after this test's last one
        java.lang.reflect.Field last = DeviceUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // With lastClickTime at 0, the next tap's gap is the whole current epoch time, far above
        // 499 ms, so it counts as slow.
        last.setLong(null, 0);
    }

    // ---- start ----

    @Test
    public void launcherOpensMainWhichAsksForTheServerWhenUnconfigured() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already created the application, and getInstance returns that same
        // object.
        assertSame(app, MyApplication.getInstance());
        assertEquals(Build.MODEL, HYConfig.Model);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCeHandler);
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        // Starting the application also starts BootService.
        assertEquals(BootService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        HYLauncherActivity launcher = Robolectric.buildActivity(HYLauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher only forwards to MainActivity and finishes itself.
        assertTrue(launcher.isFinishing());

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        TextView tip = controller.get().findViewById(R.id.settingTextView);
        // The hint stays visible while no server is stored, and the server dialog opens on its
        // own.
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("没有配置服务器地址，格式如下：http://example.com", tip.getText().toString());
        AlertDialog dialog = latestDialog("版本选择");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void configuredStartLoadsTheBoard() throws Exception {
        configure(school.getUrl());
        MainActivity activity = startMain();
        assertEquals(school.getUrl(), HYConfig.API_HOST);
        // In the default mode the board URL is the host plus /iboard/ plus the device uuid.
        assertEquals(school.getUrl() + "/iboard/" + HYConfig.uuid, shadowOf(activity.webView).getLastLoadedUrl());
        // With a stored host the hint is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingTextView).getVisibility());
        // Registering the device is a network call, so the test polls until the server has it.
        assertTrue(waitFor(() -> school.getDevice(HYConfig.uuid) != null));
    }

    @Test
    public void builtInHostStartKeepsTheOlderVersionsStoredClass() {
        // Pointing the built-in host at the test server lets the start work without a stored
        // API_HOST.
        HYConfig.DEFAULT_HOST = school.getUrl();
        settings().edit().putBoolean("isOlder", true).putString("classID", "102").commit();
        startMain();
        assertEquals("102", HYConfig.classID);
        // The stored older-mode class is neither overwritten nor cleared on this start.
        assertEquals("102", settings().getString("classID", null));
    }

    // ---- server dialog ----

    @Test
    public void serverDialogSavesTheUrlLoadsTheBoardAndRegistersTheDevice() throws Exception {
        MainActivity activity = startMain();
        AlertDialog dialog = latestDialog("版本选择");
        ((EditText) dialog.findViewById(R.id.txtURL)).setText(school.getUrl());
        // A single Save is enough in the default mode; the older mode needs a second step.
        dialog.findViewById(R.id.btnSave).performClick();
        idle();

        assertFalse(dialog.isShowing());
        SharedPreferences sp = settings();
        assertEquals(school.getUrl(), sp.getString("API_HOST", null));
        assertEquals(school.getUrl() + "/iboard", sp.getString("URL_WEB", null));
        // The default passed is true, so false shows that the new mode was stored explicitly.
        assertFalse(sp.getBoolean("isOlder", true));
        assertEquals(school.getUrl() + "/iboard/" + HYConfig.uuid, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(waitFor(() -> school.getDevice(HYConfig.uuid) != null));
        // The school id comes from the server's reply to the registration.
        assertEquals("1001", school.getDevice(HYConfig.uuid).schoolId);
    }

    @Test
    public void olderVersionSecondStepPicksTheClassFromTheSchoolList() throws Exception {
        MainActivity activity = startMain();
        AlertDialog dialog = latestDialog("版本选择");
        // Choosing the older mode makes the first Save load the school's class list instead of
        // closing.
        dialog.findViewById(R.id.older).performClick();
        ((EditText) dialog.findViewById(R.id.txtURL)).setText(school.getUrl());
        dialog.findViewById(R.id.btnSave).performClick();
        Spinner spinner = dialog.findViewById(R.id.spinner1);
        // The list comes over the network, so the test waits until the spinner is shown.
        assertTrue(waitFor(() -> spinner.getVisibility() == View.VISIBLE));
        // Two entries; the class the test picks is at index 1.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("一年级2班", spinner.getAdapter().getItem(1));
        assertTrue(dialog.isShowing());

        spinner.setSelection(1);
        idle();
        // Selecting a class sets HYConfig.classID at once, before the second Save.
        assertEquals("102", HYConfig.classID);
        dialog.findViewById(R.id.btnSave).performClick();
        idle();

        assertFalse(dialog.isShowing());
        SharedPreferences sp = settings();
        // In older mode radioIndex is 0, and URL_WEB and the loaded page are the bare host, with
        // no /iboard suffix.
        assertEquals(0, sp.getInt("radioIndex", -1));
        assertTrue(sp.getBoolean("isOlder", false));
        assertEquals("102", sp.getString("classID", null));
        assertEquals(school.getUrl(), sp.getString("URL_WEB", null));
        assertEquals(school.getUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        // the chosen class reaches the server, and the device-info poll (with the class name not
        // kept, as after a restart) reads that class back
        assertTrue(waitFor(() -> school.getDevice(HYConfig.uuid) != null
                && "102".equals(school.getDevice(HYConfig.uuid).classId)));
        HYConfig.className = "";
        // deviceInfo starts the device-info poll, which should read the class name back from the
        // server.
        deviceInfo(activity);
        assertTrue(waitFor(() -> "一年级2班".equals(HYConfig.className)));
        assertEquals("102", HYConfig.classID);
        assertEquals("102", settings().getString("classID", null));

        // reopened with the saved older choice checked, submit takes the older steps; an empty
        // URL then closes it and keeps the host
        activity.showDialogiboard();
        AlertDialog again = latestDialog("版本选择");
        again.findViewById(R.id.btnSave).performClick();
        Spinner classes = again.findViewById(R.id.spinner1);
        assertTrue(waitFor(() -> classes.getVisibility() == View.VISIBLE));
        ((EditText) again.findViewById(R.id.txtURL)).setText("");
        again.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(again.isShowing());
        assertEquals(school.getUrl(), HYConfig.API_HOST);
    }

    @Test
    public void emptyUrlClosesTheDialogUnsavedAndPageChoiceLoadsTheHostItself() {
        MainActivity activity = startMain();
        AlertDialog dialog = latestDialog("版本选择");
        // Saving with an empty field closes the dialog and stores API_HOST as an empty string, not
        // leaving it absent.
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("", settings().getString("API_HOST", null));

        activity.showDialogiboard();
        idle();
        dialog = latestDialog("版本选择");
        // Choosing the page mode stores radioIndex 2 at once, before Save.
        dialog.findViewById(R.id.page).performClick();
        assertEquals(2, settings().getInt("radioIndex", -1));
        ((EditText) dialog.findViewById(R.id.txtURL)).setText(school.getUrl());
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // In page mode the entered URL is both URL_WEB and the page loaded, with no suffix.
        assertEquals(school.getUrl(), settings().getString("URL_WEB", null));
        assertEquals(school.getUrl(), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void updateHostAndBoardUrlFollowVersionAndRadioIndex() {
        String host = "http://school.example:8080";
        HYConfig.updateHost(host);
        assertEquals(host, HYConfig.API_HOST);
        assertEquals("school.example:8080", HYConfig.API);
        assertEquals(host + "/iboard", HYConfig.URL_WEB);
        // In the default mode URL_WEB_iBoard appends /u1 to URL_WEB, giving host/iboard/u1.
        assertEquals(host + "/iboard/u1", HYConfig.URL_WEB_iBoard("u1"));

        // radioIndex 2 (page mode) makes URL_WEB the bare host.
        HYConfig.radioIndex = 2;
        HYConfig.updateHost(host);
        assertEquals(host, HYConfig.URL_WEB);

        // In older mode with radioIndex 1 both URLs are the bare host, and the uuid is not
        // appended.
        HYConfig.isOlder = true;
        HYConfig.radioIndex = 1;
        HYConfig.updateHost(host);
        assertEquals(host, HYConfig.URL_WEB);
        assertEquals(host, HYConfig.URL_WEB_iBoard("u1"));

        // A value as short as http:/ is rejected, and API_HOST keeps the previous host.
        HYConfig.updateHost("http:/");
        assertEquals(host, HYConfig.API_HOST);
    }

    // ---- admin menu ----

    @Test
    public void elevenQuickTapsOpenTheAdminMenuWhoseItemsNeedThePassword() throws Exception {
        configure(school.getUrl());
        MainActivity activity = startMain();
        View setting = activity.findViewById(R.id.setting);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(setting, 10);
        // Ten quick taps open nothing; the latest dialog is still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());
        tap(setting, 1);
        AlertDialog menu = latestDialog("选择一个功能");
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals("退出 重置URL 相机配置", items.getItem(0) + " " + items.getItem(1) + " " + items.getItem(2));

        // With the right password, item 1 reopens the server dialog, which is then dismissed so
        // the next menu can open.
        chooseWithPassword(menu, 1, "请输入重置设置的权限密码", HYConfig.SettingPassword);
        latestDialog("版本选择").dismiss();
        idle();

        chooseWithPassword(openMenu(setting), 2, "请输入相机配置的权限密码", HYConfig.SettingPassword);
        AlertDialog camera = latestDialog("相机配置");
        // The camera list has six entries; the first stores a rotation of 90 in the Settings
        // preferences.
        assertEquals(6, camera.getListView().getAdapter().getCount());
        shadowOf(camera.getListView()).performItemClick(0);
        idle();
        assertEquals(90, settings().getInt(HYConfig.Camera_Config.Camera_Config_Rotation, 0));

        chooseWithPassword(openMenu(setting), 0, "请输入密码", HYConfig.SettingPassword);
        // Item 0 sets exitFlag and starts the home screen with ACTION_MAIN and CATEGORY_HOME.
        assertTrue(HYConfig.exitFlag);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void wrongPasswordGivesAToastAndALogLine() throws Exception {
        configure(school.getUrl());
        MainActivity activity = startMain();
        View setting = activity.findViewById(R.id.setting);
        String[] titles = {"请输入密码", "请输入重置设置的权限密码", "请输入相机配置的权限密码"};
        String[] lines = {"APP-退出：输入密码错误", "APP-重置：输入密码错误", "APP-相机配置：输入密码错误-wrong"};
        // Each of the three menu items is tried with a wrong password, in menu order.
        for (int i = 0; i < 3; i++) {
            // Clears earlier toasts, so the latest toast belongs to this round.
            ShadowToast.reset();
            AlertDialog passwordDialog = chooseWithPassword(openMenu(setting), i, titles[i], "wrong");
            assertEquals("输入密码不正确", ShadowToast.getTextOfLatestToast());
            // No new dialog opens after a wrong password; the closed password dialog is still the
            // latest one.
            assertSame(passwordDialog, ShadowDialog.getLatestDialog());
            // Each item writes its own log line, and the camera item's line also contains the
            // typed password.
            assertTrue(logText().contains(lines[i]));
        }
        // A wrong password on the exit item does not set the exit flag.
        assertFalse(HYConfig.exitFlag);
    }

    @Test
    public void fastTapCountResetsAfterASlowTap() throws Exception {
        // A 600 ms pause first makes sure the first tap counts as slow whatever tapped before.
        Thread.sleep(600);
        boolean eleventh = false;
        for (int i = 0; i < 11; i++) {
            Thread.sleep(20);
            eleventh = DeviceUtil.isFastDoubleClick();
            // Taps 20 ms apart: only the eleventh one, with i at 10, returns true.
            assertEquals(i == 10, eleventh);
        }
        Thread.sleep(600);
        // After a pause above 499 ms the run starts again, so the next tap returns false.
        assertFalse(DeviceUtil.isFastDoubleClick());
    }

    // ---- hidden debug line ----

    @Test
    public void fourQuickTapsShowAndHideTheDeviceLine() throws Exception {
        configure(school.getUrl());
        MainActivity activity = startMain();
        TextView line = activity.findViewById(R.id.tvBeginTime);
        // The line is hidden by a transparent text color, not by visibility.
        assertEquals(Color.TRANSPARENT, line.getCurrentTextColor());
        tap(line, 3);
        assertEquals(Color.TRANSPARENT, line.getCurrentTextColor());
        tap(line, 1);
        // The fourth quick tap makes the text black.
        assertEquals(Color.BLACK, line.getCurrentTextColor());
        String text = line.getText().toString();
        assertTrue(text, text.contains("当前版本：2.103") && text.contains("服务器：" + school.getUrl())
                && text.contains(HYConfig.uuid));
        // Four more quick taps make the text transparent again.
        tap(line, 4);
        assertEquals(Color.TRANSPARENT, line.getCurrentTextColor());
    }

    // ---- helpers ----

    private static SharedPreferences settings() {
        // The same preferences file, Settings in mode 0, that the app reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    }

    private static AlertDialog latestDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Looks up the dialog's title view, so the test fails at once if a different dialog is on
        // top.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** Quick taps, 20 ms apart (the app counts taps 1..499 ms apart as quick). */
    private static void tap(View view, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(20);
            view.performClick();
        }
        // Runs the work the clicks posted, so dialogs and color changes are in place when the
        // caller checks.
        idle();
    }

    private static AlertDialog openMenu(View setting) throws InterruptedException {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(setting, 11);
        // Checks that the eleven taps really opened a new dialog and did not leave an older one on
        // top.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        return latestDialog("选择一个功能");
    }

    /** Picks a menu item, checks its password dialog and submits the given password. */
    private static AlertDialog chooseWithPassword(AlertDialog menu, int item, String title, String pass) {
        shadowOf(menu.getListView()).performItemClick(item);
        idle();
        AlertDialog dialog = latestDialog(title);
        ((EditText) dialog.findViewById(R.id.txtPasswd)).setText(pass);
        dialog.findViewById(R.id.sure).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Returns the closed password dialog so callers can check that it is still the latest
        // dialog.
        return dialog;
    }

    private static String logText() throws Exception {
        StringBuilder text = new StringBuilder();
        // Joins every log- file in the download folder, so a line is found whichever day's file it
        // went to.
        for (File f : new File(FileUtils.getSystemDownloadDirectory()).listFiles()) {
            if (f.getName().startsWith("log-")) {
                text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}
