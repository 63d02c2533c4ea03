package com.seltevo.cotf.icampus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.aip.face.CameraImageSource;
import com.seltevo.cotf.icampus.HYHuaWei.base.HuaWeiConsts.HuaWeiHostConfig;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.FaceServer;
import stubserver.FaceStore;
import stubserver.SchoolServer;

/**
 * Shared set-up of the app's tests: the school platform and face-search replacements on free
 * loopback ports, every HYConfig setting put back after each test (Robolectric keeps static
 * state across tests of one run), and a way to wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SchoolServer school;
    protected FaceServer face;
    protected ActivityController<MainActivity> controller;
    private final Map<Field, Object> config = new HashMap<>();

    @Before
    public void startServers() throws Exception {
        for (Field field : HYConfig.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                Object value = field.get(null);
                config.put(field, value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
        }
        school = new SchoolServer().start(0);
        face = new FaceServer();
        int facePort = face.start(0);
        HuaWeiHostConfig.https = "http://";
        HuaWeiHostConfig.host_token = "127.0.0.1:" + facePort;
        HuaWeiHostConfig.host_face = "127.0.0.1:" + facePort;
        HYConfig.DEFAULT_HOST = "";
        HYConfig.API_HOST = "";
        HYConfig.isOlder = false;
        HYConfig.radioIndex = 1;
        HYConfig.schoolID = SchoolServer.SCHOOL_ID;
    }

    @After
    public void stopServers() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CameraImageSource.pictureFile = null;
        FaceStore.clear();
        school.stop();
        face.stop();
        for (Map.Entry<Field, Object> entry : config.entrySet()) {
            try {
                entry.getKey().set(null, entry.getValue());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves the server URL the way the server dialog does, so MainActivity starts configured. */
    protected void configure(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                .putString("API_HOST", url).putInt("radioIndex", 1).commit();
    }

    /** Builds MainActivity as the launcher opens it, resumed and visible. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** getDeviceInfo past its 3 s throttle. */
    protected static void deviceInfo(MainActivity activity) throws Exception {
        Field f = MainActivity.class.getDeclaredField("getDeviceInfoTimeMillin");
        f.setAccessible(true);
        f.setLong(activity, 0);
        activity.getDeviceInfo();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 10000);
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    protected static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
