/*
 * Checks how MainActivity's remote configuration poll applies the answer the stub school server
 * holds for this device's uuid. The answer covers settings, silent attendance on a serial port,
 * the attendance page, the module grid, the self-update and third-party package downloads.
 * Robolectric's DownloadManager only records requests, so download fetches the file from the stub
 * server itself, and completeDownload sets the status and sends the completion broadcast the app's
 * receiver reacts to. poll clears the activity's throttle field so a test can force another poll.
 * Results are read from the shadow log, the daily log file and the recorded downloads and started
 * services.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

import com.seltevo.cotf.icampus.HYDownload.HYDownloadManager;
import com.seltevo.cotf.icampus.HYInstall.HYInstallManager;
import com.seltevo.cotf.icampus.HYSerial.HYSerialPort;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/** The remote configuration poll, the self-update and third-party APK downloads. */
public class RemoteConfigTest extends AppTestBase {
    /**
     * Provides the empty file used as the serial device path, so the port can be opened.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private String serialPath;
    /**
     * The key the stub server stores configurations under, derived from the application the way
     * DeviceUuid derives it.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        uuid = new DeviceUuid(app).getDeviceUuidString();
        configure(school.getUrl());
        // The path is static and tests point it at a temp file, so the original value is kept for
        // restore.
        serialPath = HYSerialPort.deviceSerialPath;
    }

    @After
    public void restore() throws Exception {
        // Releases the port before the path is reset, so a port opened by silent attendance does
        // not outlive the test.
        HYSerialPort.getInstance().release();
        HYSerialPort.deviceSerialPath = serialPath;
    }

    /** Lets checkVersion past its 30 s throttle, as if the next poll were due. */
    private static void poll(MainActivity activity) throws Exception {
        // The field is private, hence the reflection; 0 makes the last poll look long past.
        Field f = MainActivity.class.getDeclaredField("versionTimeMillin");
        f.setAccessible(true);
        f.setLong(activity, 0);
        activity.checkVersion();
    }

    private static String logFile() throws Exception {
        // The day is taken in GMT+8 to name the same daily file the app writes.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        File f = new File(FileUtils.getSystemFullPathWithFileName("log-" + day.format(new Date()) + ".txt"));
        // Returns an empty string when no file exists for today, so contains checks simply fail.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int count(String text, String part) {
        // Counts literal occurrences. quote keeps regex characters in part from acting, and limit
        // -1 keeps trailing empty pieces: "a-b-" split on "-" gives 3 pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static boolean logged(String part) {
        // Searches every captured log entry, whatever its tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The next start of the download service, skipping other services (BootService). */
    private Intent downloadService() {
        // Each call consumes queued intents, so an intent skipped here is gone for later calls;
        // returns null when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (HYDownloadManager.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Gives the installed app and the archive at path the same (or another) signer. */
    private void sign(String path, String archiveSigner) {
        // Any signature bytes do; only whether the installed app's and the archive's signatures
        // are equal matters.
        Signature own = new Signature("0a0b0c0d");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSigner)};
        // Registers the archive info for this exact path, so looking up the downloaded APK yields
        // the given signer.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    /** Finishes the only queued download with the given status and sends the completion broadcast. */
    private void completeDownload(int status) {
        // Sets the status on the last request the query returns.
        shadowOf(downloads().getRequest(lastRequestId())).setStatus(status);
        // The broadcast is what makes the app's receiver look up the status.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    /**
     * Does the DownloadManager's part that Robolectric lacks: fetches the URL of the last enqueued
     * request from the replacement into its destination and completes it, failed when the server
     * does not serve the file.
     */
    private void download() throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(lastRequestId()));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Any answer other than 200 counts as not served, and no file is written then.
        boolean served = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        if (served) {
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        connection.disconnect();
        completeDownload(served ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
    }

    private long lastRequestId() {
        DownloadManager.Query q = new DownloadManager.Query();
        android.database.Cursor c = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(q);
        // Stays -1 when the manager holds no requests.
        long id = -1;
        // Walks the whole cursor and keeps the id of the last row.
        while (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        c.close();
        return id;
    }

    @Test
    public void remoteConfigurationTakesEffect() throws Exception {
        File serial = tmp.newFile("ttyS1");
        // An existing file, so silent attendance can open the serial port.
        HYSerialPort.deviceSerialPath = serial.getPath();
        school.setPunchTimes("00:00-23:59");
        HYConfig.Current_URL = "";
        // Sends attendance traffic to the stub server; the same value must come back as the last
        // segment of the page URL.
        String attendanceHost = "127.0.0.1:" + school.getPort();
        // Turns every feature on and lists one module item.
        school.setConfig(uuid, "{\"logout\":\"4321\",\"proxy_enable\":true,\"proxy_host\":\"127.0.0.1:3128\","
                + "\"shutdowntrue\":true,\"faceRandom\":1.0,\"faceUserBase64\":false,\"faceWhiteList\":\"S001\","
                + "\"face_huawei_similar\":0.9,\"face_similar\":0.8,\"school_home_url\":\"" + school.getUrl() + "/\","
                + "\"attendance_silent_enable\":true,\"attendance_silent_redis_select\":3,"
                + "\"attendance_enable\":true,\"attendance_host\":\"" + attendanceHost + "\",\"entrance_guard_enable\":true,"
                + "\"modules\":{\"white_list\":\"" + uuid + "\",\"style\":{\"font_color_normal\":\"#000000\",\"font_color_select\":\"#ffffff\","
                + "\"background_color_normal\":\"#ffffff\",\"background_color_select\":\"#000000\"},\"config\":{\"default_select\":0,\"show_count\":1,"
                + "\"item_width\":100,\"item_space\":5,\"view_height\":80},\"items\":[{\"name\":\"课表\",\"url\":\"/#/k\","
                + "\"is_full_url\":false,\"type\":\"web\",\"icon_url_normal\":\"\",\"icon_url_select\":\"\"}]}}");
        MainActivity activity = startMain();   // onResume polls the configuration

        // Waits for both the punch-time query and the switch to the attendance page.
        assertTrue(waitFor(() -> !school.getCalls("/wxkq/app/banpai/punchtime").isEmpty()
                && shadowOf(activity.webView).getLastLoadedUrl().contains(HYConfig.attendanceUrl)));
        assertEquals("4321", HYConfig.SettingPassword);
        assertTrue(logged("DeviceProxy ==> .type = 3 model = robolectric"));
        assertTrue(HYConfig.ShutDownTrue);
        // Equals 1.0 only if both the stored value and the static field are 1.0; a missing
        // preference would give -1 × 1.0 = -1.
        assertEquals(1.0f, activity.sp.getFloat("face_random", -1) * HYConfig.faceRandom, 0);   // kept and used
        // Both must be false; a missing preference defaults to true and fails the check.
        assertFalse(HYConfig.face_use_base64 || activity.sp.getBoolean("face_use_base64", true));
        // Compares three values in one string, so a failure shows them all.
        assertEquals("S001 0.9 0.8", HYConfig.faceWhiteList + " " + HYConfig.face_huawei_similar + " " + HYConfig.face_similar);
        assertEquals(school.getUrl() + "/", HYConfig.DEFAULT_SCHOOLHOME);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schoolHome).getVisibility());
        // True only when silent attendance is on and the serial device was opened.
        assertTrue(HYConfig.attendanceSilentEnable && HYSerialPort.getInstance().deviceOpened);
        assertEquals(3, HYConfig.attendanceSilentRedisSelect);
        assertTrue(HYConfig.HFJMGLXX_ATTEN_ENABLE);
        assertEquals(school.getUrl() + HYConfig.attendanceUrl + "/" + uuid + "/" + attendanceHost,
                shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(HYConfig.entranceGuardEnable);
        assertEquals(View.VISIBLE, activity.hsvLayout.getVisibility());
        // The single module item gives exactly one grid cell.
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    // Rules: a later poll switches things off; out-of-range and empty values; attendance page switching
    @Test
    public void laterPollsSwitchOffAndKeepDefaults() throws Exception {
        HYSerialPort.deviceSerialPath = tmp.newFile("ttyS1").getPath();
        school.setConfig(uuid, "{\"logout\":\"4321\",\"attendance_silent_enable\":true,\"attendance_silent_redis_select\":2,"
                + "\"school_home_url\":\"" + school.getUrl() + "/\"}");
        MainActivity activity = startMain();
        // Waits until the first answer has opened the serial port, so the second answer has
        // something to close.
        assertTrue(waitFor(() -> HYSerialPort.getInstance().deviceOpened));

        // The second answer switches silent attendance off and gives an empty logout, an
        // out-of-range select and the string "null" as home URL.
        school.setConfig(uuid, "{\"logout\":\"\",\"attendance_silent_enable\":false,\"attendance_silent_redis_select\":16,"
                + "\"school_home_url\":\"null\",\"attendance_enable\":true,\"attendance_host\":\"127.0.0.1:" + school.getPort() + "\"}");
        school.setPunchTimes();   // outside every punch window: back to the board
        HYConfig.Current_URL = school.getUrl() + HYConfig.attendanceUrl + "/" + uuid;
        // Shows the attendance page, so the poll has a page to switch away from.
        activity.webView.loadUrl(HYConfig.Current_URL);
        // The current count of punch-time queries, so the wait below can detect a new one.
        int punches = school.getCalls("/wxkq/app/banpai/punchtime").size();
        poll(activity);
        assertTrue(waitFor(() -> school.getCalls("/wxkq/app/banpai/punchtime").size() > punches
                && shadowOf(activity.webView).getLastLoadedUrl().equals(HYConfig.URL_WEB_iBoard(uuid))));
        assertEquals("4321", HYConfig.SettingPassword);           // empty logout keeps the password
        assertFalse(HYSerialPort.getInstance().deviceOpened);     // silent attendance closed
        assertEquals(0, HYConfig.attendanceSilentRedisSelect);    // 16 is out of 0..15
        // The string "null" counts as no home URL, and the home button hides.
        assertEquals("", HYConfig.DEFAULT_SCHOOLHOME);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.schoolHome).getVisibility());

        // Inside a punch window while the board shows: the attendance page is loaded.
        school.setPunchTimes("00:00-23:59");
        // The hash-route form of the board URL must still count as the board.
        HYConfig.Current_URL = HYConfig.URL_WEB_iBoard(uuid).replace("/iboard/", "/#/iboard/");
        poll(activity);
        assertTrue(waitFor(() -> shadowOf(activity.webView).getLastLoadedUrl().contains(HYConfig.attendanceUrl)));

        // An answer without "version" and "url" is ignored as a whole.
        school.setConfig(uuid, "{\"version\":null,\"logout\":\"9999\"}");
        poll(activity);
        // Waits for the answer to be logged, so the check below runs after it was handled.
        assertTrue(waitFor(() -> logged("\"logout\":\"9999\"")));
        assertEquals("4321", HYConfig.SettingPassword);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        String apkUrl = school.getUrl() + "/apps/icampus-99.0.apk";
        school.setConfig(uuid, "{\"version\":\"99.0\",\"url\":\"" + apkUrl + "\"}");
        MainActivity activity = startMain();
        // The first poll queues exactly one request.
        assertTrue(waitFor(() -> downloads().getRequestCount() == 1));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(lastRequestId()));
        String apk = activity.getSystemFullPathDefaultName();
        assertEquals(apkUrl, request.getUri().toString());
        assertEquals(apk, request.getDestination().getPath());
        // The archive gets the installed app's signer, so the install is allowed later.
        sign(apk, "0a0b0c0d");

        // the server does not hold the announced file: the download fails and nothing is installed
        download();
        // The failure is written to the daily log file.
        assertTrue(logFile().contains("软件更新-下载失败"));
        // Nothing may be left at the destination, and no install may be logged.
        assertFalse(new File(apk).exists() || logFile().contains("软件更新-安装"));

        // published, the next poll downloads the served file, which is checked and installed
        byte[] served = {'P', 'K', 3, 4};
        school.publishFile("/apps/icampus-99.0.apk", served);
        // Keeps the failed request's id, so the wait below sees a new one.
        long failed = lastRequestId();
        poll(activity);
        assertTrue(waitFor(() -> lastRequestId() != failed));
        download();
        // The downloaded file must hold exactly the served bytes.
        assertArrayEquals(served, Files.readAllBytes(new File(apk).toPath()));
        // signature accepted: the root install (installSlient) starts
        assertTrue(logFile(), logFile().matches("(?s).*软件更新-开始下载.*软件更新-下载完成.*软件更新-安装.*"));

        // the activity gone, its download-complete receiver goes too
        controller.pause().stop().destroy();
        controller = null;
        // The destroyed activity must leave no receiver for download completion.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    // Rules: judgeVersion and the download-status switch
    @Test
    public void versionRulesAndDownloadStatuses() throws Exception {
        school.setConfig(uuid, "{\"version\":\"x\"}");   // the start-up poll leaves the package path alone
        MainActivity activity = startMain();
        String url = school.getUrl() + "/apps/icampus.apk";
        File apk = new File(activity.getSystemFullPathDefaultName());
        // Counts requests already made, so only downloads caused below are compared.
        int before = downloads().getRequestCount();

        // A one-byte leftover package that the older-version check must delete.
        Files.write(apk.toPath(), new byte[]{1});
        activity.judgeVersion("2.0", url);            // older than 2.103: leftover package removed
        assertFalse(apk.exists());
        activity.judgeVersion("2.1.5", url);          // compared part by part, older than 2.103
        activity.judgeVersion("2.99", url);
        assertEquals(before, downloads().getRequestCount());

        activity.judgeVersion("2.1000", url);         // newer than 2.103: downloaded
        assertEquals(before + 1, downloads().getRequestCount());
        // Sends the completion broadcast once per status, so each status branch runs on its own.
        completeDownload(DownloadManager.STATUS_PAUSED);
        // A paused download is logged as a failure once.
        assertEquals(1, count(logFile(), "软件更新-下载失败"));
        completeDownload(DownloadManager.STATUS_PENDING);   // each status logs only its own line
        assertFalse(logged("正在下载"));
        completeDownload(DownloadManager.STATUS_RUNNING);
        assertEquals(1, count(logFile(), "软件更新-下载失败"));
        completeDownload(DownloadManager.STATUS_FAILED);
        assertEquals(2, count(logFile(), "软件更新-下载失败"));
        // A file at the destination, so the success branch finds a package to check.
        Files.write(apk.toPath(), new byte[]{1});
        // A signer other than the installed app's.
        sign(apk.getPath(), "0e0e0e0e");
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);    // another signer: no install
        assertTrue(logFile().contains("软件更新-下载完成"));
        assertTrue(logged("APK签名与当前应用不一致，停止安装"));
        assertFalse(logFile().contains("软件更新-安装"));
    }

    @Test
    public void fileUrlIsDownloadedByTheServiceAndInstalled() throws Exception {
        String fileUrl = school.getUrl() + "/apps/tool.apk";
        byte[] served = {'P', 'K', 5, 6};
        school.publishFile("/apps/tool.apk", served);
        school.setConfig(uuid, "{\"file_url\":\"" + fileUrl + "\",\"file_package_name\":\"com.example.tool\","
                + "\"file_type\":\"\",\"default_input_method\":\"\"}");
        startMain();
        Intent[] service = new Intent[1];
        // The intent is stored from inside the lambda through the array, as captured locals must
        // be effectively final.
        assertTrue(waitFor(() -> (service[0] = downloadService()) != null));
        Intent started = service[0];
        assertEquals(fileUrl, started.getStringExtra("urlString"));
        assertEquals("com.example.tool", started.getStringExtra("packageName"));
        assertTrue(started.getBooleanExtra("isInstall", false));
        String storePath = started.getStringExtra("storePath");
        // The store path is built from the URL's file name.
        assertEquals(FileUtils.getSystemFullPathWithFileName("tool.apk"), storePath);

        // Robolectric only records started service intents, so the service is built with the
        // recorded intent; startCommand(0, 1) delivers it with flags 0 and start id 1.
        ServiceController<HYDownloadManager> controller = Robolectric.buildService(HYDownloadManager.class, started).create().startCommand(0, 1);
        try {
            assertEquals(fileUrl, shadowOf(downloads().getRequest(lastRequestId())).getUri().toString());
            download();
            // HYInstallManager's root install ran on the served file and its result reached the app's callback.
            assertTrue(waitFor(() -> logged("com.example.tool  installCode = ")));
            assertArrayEquals(served, Files.readAllBytes(new File(storePath).toPath()));
        } finally {
            // Destroyed even if an assertion fails, so the service does not outlive the test.
            controller.destroy();
        }
    }

    // Rules: judgeApk (input method, launcher) and an app already installed
    @Test
    public void judgeApkHandlesInputMethodLauncherAndInstalledApp() throws Exception {
        MainActivity activity = startMain();
        String url = school.getUrl() + "/apps/ime.apk";

        // An installed input method is switched to; nothing is downloaded.
        InputMethodInfo ime = new InputMethodInfo("com.iflytek.inputmethod", "com.iflytek.inputmethod.FlyIME", "讯飞", null);
        // The input method list holds just this one, so it counts as installed.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(Collections.singletonList(ime));
        activity.downloadFileOrInstallApk(url, "com.iflytek.inputmethod", "1", HYInstallManager.HYInputMethodXunFei);
        assertTrue(logged("进行输入法切换"));
        // Switching to the input method must start no download.
        assertNull(downloadService());

        // Not installed: the download service starts.
        activity.downloadFileOrInstallApk(url, "com.sohu.inputmethod", "1", "com.sohu.inputmethod/.SogouIME");
        // An input method not in the list starts the download service.
        assertNotNull(downloadService());

        // The launcher that is already the default home: nothing to do.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.home";
        launcher.activityInfo.name = "com.example.home.Home";
        // Registering the home activity for this package makes it the default launcher.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        activity.downloadFileOrInstallApk(school.getUrl() + "/apps/home.apk", "com.example.home", "2", "");
        // The launcher is already the default, so nothing is downloaded.
        assertNull(downloadService());

        // A package already installed is reported installed (code 0) without a download.
        activity.downloadFileOrInstallApk(school.getUrl() + "/apps/self.apk", app.getPackageName(), "", "");
        // The test app's own package is installed, so no download starts.
        assertNull(downloadService());
        assertTrue(logged("installCode = 0"));
    }
}
