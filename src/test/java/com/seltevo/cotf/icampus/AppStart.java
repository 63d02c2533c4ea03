/*
 * Runs the whole app once under Robolectric and writes what it shows, asserting nothing. It sets
 * the static HuaWeiHostConfig hosts and the Settings preferences before any activity is built,
 * because the app reads them as it starts. It then opens the launcher, then MainActivity with the
 * intent the launcher started, and creates BootService. It waits first for the schedule timer's
 * log line and then for the status to reach the local server. After that it collects the visible
 * texts and a screenshot with any dialog drawn over it, and stops everything it started.
 */
package com.seltevo.cotf.icampus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltevo.cotf.icampus.HYHuaWei.base.HuaWeiConsts.HuaWeiHostConfig;
import com.seltevo.cotf.icampus.service.BootService;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.FaceServer;
import stubserver.SchoolServer;

/**
 * The README's start command, not a test: mvn -B test -Dtest=AppStart [-Dserver=URL] boots the
 * app against the replacement servers, runs the first schedule tick and writes what the screen
 * shows to ${build.dir}/start/screen.txt and screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi") // a 1920x1080 board: the tip's layout is in pixels
public class AppStart {
    @Test
    public void start() throws Exception {
        // An empty or missing property leaves the app unconfigured, and the summary then prints
        // "(none)".
        String url = System.getProperty("server", "").trim();
        SchoolServer school = null;
        if (!url.isEmpty()) {
            URI uri = URI.create(url);
            // Only a loopback host gets a local SchoolServer, on the URL's port or on 80 when the
            // URL has none. For any other host, the app talks to that server as given.
            if (isLocal(uri.getHost())) {
                school = new SchoolServer().start(uri.getPort() < 0 ? 80 : uri.getPort());
            }
            // These are the same keys AppTestBase.configure writes, so MainActivity starts with
            // this server chosen.
            RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                    .putString("API_HOST", url).putInt("radioIndex", 1).commit();
        }
        FaceServer face = new FaceServer();
        // Port 0 lets FaceServer pick a free port. The returned port is what the host strings
        // below must point at.
        int facePort = face.start(0);
        HuaWeiHostConfig.https = "http://";
        HuaWeiHostConfig.host_token = "127.0.0.1:" + facePort;
        HuaWeiHostConfig.host_face = "127.0.0.1:" + facePort;
        // setup() takes the launcher to resumed. The launcher's started intent is then replayed
        // into MainActivity, so MainActivity sees whatever extras the launcher passed.
        ActivityController<HYLauncherActivity> launcher = Robolectric.buildActivity(HYLauncherActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ServiceController<BootService> boot = Robolectric.buildService(BootService.class).create();
        // The schedule is a java.util.Timer (first tick after 10 s, then every 60 s): wait for it and
        // for the status it posts, delivering HTTP answers, then run the looper clock one period on.
        boolean tick = until(() -> ShadowLog.getLogsForTag("app").stream()
                .anyMatch(l -> l.msg.startsWith("timer == TimerTask Start 8  timerCount")));
        // This is a final copy for the lambda. A null server makes status false without waiting.
        final SchoolServer s = school;
        boolean status = s != null && until(() -> s.getDevice(HYConfig.uuid) != null && s.getDevice(HYConfig.uuid).statusTime > 0);
        // Advancing the main-looper clock by one 60 s period lets main-thread work scheduled after
        // the tick run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        File dir = new File(System.getProperty("build.dir", "target"), "start");
        dir.mkdirs();
        StringBuilder text = new StringBuilder();
        View decor = main.get().getWindow().getDecorView();
        texts(decor, text);
        // This is only the most recent dialog. It is dumped only if it is still showing, so a
        // dismissed one adds nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            text.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        File txt = new File(dir, "screen.txt");
        Files.write(txt.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // The bitmap has the decor's pixel size. With this configuration, that is 1920x1080.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogShown) {
            View d = dialog.getWindow().getDecorView();
            // A 0x99 alpha (153 of 255) black wash dims the activity the way a dialog scrim does.
            canvas.drawARGB(0x99, 0, 0, 0);
            // This centres the dialog's decor on the screen. For example, an 800 px wide dialog on
            // 1920 px is moved right by (1920 - 800) / 2 = 560.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File png = new File(dir, "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + (url.isEmpty() ? "(none)" : url + (school != null ? " (replacement)" : ""))
                + ", uuid " + HYConfig.uuid + ", device registered: "
                + (school != null && school.getDevice(HYConfig.uuid) != null) + ", schedule tick: " + tick
                + ", status posted: " + status + ", dialog: " + dialogShown);
        System.out.print(text);
        System.out.println("Wrote " + txt.getAbsolutePath() + "\nWrote " + png.getAbsolutePath());

        // Teardown follows the reverse of start-up: activities first, then the service, then the
        // servers they were calling.
        main.pause().stop().destroy();
        launcher.destroy();
        boot.destroy();
        face.stop();
        if (school != null) {
            school.stop();
        }
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The sleep sits in the loop's update clause, so the condition is checked right after each
        // idle. It is checked roughly every 50 ms until 30 s of wall time have passed.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // This runs only tasks already due on the main looper; it does not move its clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLocal(String host) {
        try {
            // An unresolvable host throws, and it is treated as not local, so no replacement
            // server is started.
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** Appends the visible texts of the view tree and the web view's URL. */
    private static void texts(View v, StringBuilder out) {
        // A hidden view is skipped with its whole subtree, since isShown also checks the
        // ancestors.
        if (!v.isShown()) {
            return;
        }
        // A WebView is reported by its URL. Being a ViewGroup, its children are still walked
        // below.
        if (v instanceof WebView) {
            out.append("web: ").append(((WebView) v).getUrl()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && Color.alpha(((TextView) v).getCurrentTextColor()) > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
