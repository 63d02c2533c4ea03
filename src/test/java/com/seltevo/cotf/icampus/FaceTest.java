/*
 * Runs the face camera fragment end to end against stub servers. Each test seeds the shared
 * FaceStore with generated grey pictures and points CameraImageSource.pictureFile at the picture
 * the camera should deliver. It then opens the camera through the web view client, the JS bridge
 * or startCamera, and checks the requests the stub school server recorded, the text views, the
 * toasts and the layout. picture sets each image's pattern by three coefficients, and
 * addHuaweiFace stores a face with its uid and name Base64-encoded. Static state in HYConfig,
 * CameraImageSource and ShadowGate carries over between tests, so each test sets the values it
 * relies on before starting the activity.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.aip.face.CameraImageSource;
import com.seltevo.cotf.icampus.HYAdapter.FaceRecordAdapter;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceOffline;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.HYHuaWei.api.HuaWeiFaceApiService;
import com.seltevo.cotf.icampus.HYHuaWei.base.HuaWeiConsts.HuaWeiHostConfig;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.bean.ResultAttendanceScheduleBean;
import com.seltevo.cotf.icampus.bean.User;
import com.seltevo.cotf.icampus.db.DBManager;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYGateManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubserver.FaceStore;

/** Face camera (HYCameraManager) per type, its search and result routing; the schedule attendance screen. */
public class FaceTest extends AppTestBase {
    /**
     * Compared with equals against the result view, so the app's wording and this constant must
     * match character for character.
     */
    private static final String NOT_REGISTERED = "提示：人脸校验不通过,请确认是否已注册 或 靠近重新尝试！";

    /**
     * Holds the PNG files that picture writes; JUnit deletes the folder after each test, so every
     * test sets CameraImageSource.pictureFile again before use.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Current_URL is static and may still hold the page an earlier test left, so it is cleared
     * before configure runs.
     */
    @Before
    public void setUp() {
        HYConfig.Current_URL = "";
        configure(school.getUrl());
    }

    /** A 160 x 160 picture of 16 x 16 flat grey cells: x * column gradient + y * row gradient + xy * saddle. */
    private String picture(String name, double x, double y, double xy) throws Exception {
        // 160 pixels with 10 pixels per cell gives 16 cells per side.
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < 160; py++) {
            for (int px = 0; px < 160; px++) {
                // Integer division px / 10 gives the cell index 0..15, so cx runs from -7.5 to 7.5
                // in steps of 1 and sums to zero along a row; over the grid, cx, cy and cx * cy /
                // 7.5 are mutually orthogonal and each peaks at 7.5 in size.
                double cx = px / 10 - 7.5;
                double cy = py / 10 - 7.5;
                // For (1, 0, 0) the leftmost column gets round(128 - 82.5) = 46 and the rightmost
                // round(128 + 82.5) = 211. The triples the tests use have length about 1 (0.3² +
                // 0.954² ≈ 1.0, 0.75² + 0.661² ≈ 1.0), so grey stays within 0..255 and x is the
                // cosine between a picture's pattern and zhang's.
                int g = (int) Math.round(128 + 11 * (x * cx + y * cy + xy * cx * cy / 7.5));
                // Multiplying by 0x010101 copies g into the red, green and blue bytes, giving a
                // grey pixel.
                img.setRGB(px, py, g * 0x010101);
            }
        }
        // TemporaryFolder.newFile throws if the name already exists in the folder, so each call
        // within a test needs a distinct name.
        File f = tmp.newFile(name + ".png");
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    /**
     * Encodes the UTF-8 bytes, so Chinese names encode the same way the app's decoding expects and
     * the hwdata check below can compare with b64 of the uid.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers a face the way the Huawei face set holds it (Base64 uid and name). */
    private static void addHuaweiFace(String uid, String name, String picture) throws Exception {
        // The face is read into the store at once under the group HttpUtil.baidufaceGroupID()
        // gives. The uid key and the name inside the user-info JSON are both Base64, so "S001" is
        // stored as b64("S001").
        FaceStore.add(HttpUtil.baidufaceGroupID(), b64(uid), "{\"name\":\"" + b64(name) + "\"}",
                Files.readAllBytes(new File(picture).toPath()));
    }

    /**
     * Returns null once no fragment sits in R.id.camera_manager, which is how the tests see that
     * the camera was removed.
     */
    private static HYCameraManager camera(MainActivity a) {
        return (HYCameraManager) a.getSupportFragmentManager().findFragmentById(R.id.camera_manager);
    }

    /**
     * Dereferences the fragment's view, so callers first wait until getView() is non-null.
     */
    private static TextView text(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Parameters of the newest request recorded for the path; get throws when there was none, so
     * callers first wait for the list to be non-empty.
     */
    private static Map<String, String> lastCall(stubserver.SchoolServer s, String path) {
        return s.getCalls(path).get(s.getCalls(path).size() - 1).params;
    }

    @Test
    public void personCameraSignsInByHuaweiSearchAndCloses() throws Exception {
        // Pairs faceRandom 1.0 with Base64 entries, whereas the attendance-page test pairs 0.0
        // with plain ones.
        HYConfig.faceRandom = 1.0f;
        String zhang = picture("zhang", 1, 0, 0);
        addHuaweiFace("S001", "张三", zhang);
        MainActivity a = startMain();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        View cameraLayout = a.findViewById(R.id.cameraLayout);
        // Real metrics include the system bars, so the chat camera is expected to cover the whole
        // physical screen.
        DisplayMetrics screen = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(screen);

        // chat: full screen, no face in view gives the tip, the close button closes it
        client.shouldOverrideUrlLoading(a.webView, "android://facelogin?chat");
        // The && chain short-circuits, so the fragment, then its view, then the tip text are
        // checked in that order without touching null.
        assertTrue(waitFor(() -> camera(a) != null && camera(a).getView() != null
                && "请把脸移入框内".equals(text(camera(a), R.id.name_text_view).getText().toString())));
        assertEquals(View.VISIBLE, cameraLayout.getVisibility());
        assertEquals(screen.widthPixels, cameraLayout.getLayoutParams().width);
        assertEquals(screen.heightPixels, cameraLayout.getLayoutParams().height);
        View close = camera(a).getView().findViewById(R.id.closeIv);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The close button is visible in chat mode and takes effect after the queued UI work has
        // run.
        close.performClick();
        idle();
        assertFalse(HYConfig.isCameraShow);
        assertEquals(View.INVISIBLE, cameraLayout.getVisibility());
        // Null here means the fragment was removed, not merely hidden.
        assertNull(camera(a));

        // person: the face is found by the Huawei search and signed in; the answer closes the camera
        CameraImageSource.pictureFile = zhang;
        // The picture is set before the link, so the person camera's first frames already show
        // zhang's face.
        client.shouldOverrideUrlLoading(a.webView, "android://facelogin?person");
        assertTrue(waitFor(() -> camera(a) != null && camera(a).getView() != null));
        TextView result = text(camera(a), R.id.result_text_view);
        assertTrue(waitFor(() -> !school.getCalls("/api/person/signByFace").isEmpty()));
        Map<String, String> p = lastCall(school, "/api/person/signByFace");
        // The plain uid is expected although the store keys it in Base64.
        assertEquals("S001", p.get("face_uid"));
        assertEquals("1001", p.get("school_id"));
        assertEquals(HYConfig.uuid, p.get("device_id"));
        assertTrue(result.getText().toString().startsWith("识别结果：张三, 识别率："));
        // No close click is made here: the camera must close by itself after the sign-in answer.
        assertTrue(waitFor(() -> !HYConfig.isCameraShow && cameraLayout.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void attendancePageUploadsAttendanceByBaiduAndRecordsIt() throws Exception {
        // faceRandom 0.0 goes with the plain uid and name stored below.
        HYConfig.faceRandom = 0.0f;
        // Sends the attendance host's requests to the stub school server.
        HYConfig.HFJMGLXX_HOST = "127.0.0.1:" + school.getPort();
        // The window spans the whole day, so the current time always falls inside it.
        school.setPunchTimes("00:00-23:59");
        DBManager.getInstance().init(RuntimeEnvironment.getApplication()); // as AttendanceActvitiy does
        String zhang = picture("zhang", 1, 0, 0);
        FaceStore.add(HttpUtil.baidufaceGroupID(), "S001", "{\"name\":\"张三\"}", Files.readAllBytes(new File(zhang).toPath()));
        CameraImageSource.pictureFile = zhang;
        MainActivity a = startMain();

        // Reports the attendance page as finished loading; the camera and the upload follow from
        // this call alone.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, school.getUrl() + HYConfig.attendanceUrl);
        assertTrue(waitFor(() -> !school.getCalls("/wxkq/app/attendance/uploadData").isEmpty()));
        Map<String, String> p = lastCall(school, "/wxkq/app/attendance/uploadData");
        assertEquals("S001", p.get("idcardno"));
        assertEquals(HYConfig.uuid, p.get("deviceid"));
        // A one-element array lets the lambda hand the found user out, as a lambda may only
        // capture effectively final locals.
        User[] saved = new User[1];
        assertTrue(waitFor(() -> {
            // If several rows carry S001, the last one read wins.
            for (User u : DBManager.getInstance().queryUser()) {
                if ("S001".equals(u.userCard)) {
                    saved[0] = u;
                }
            }
            return saved[0] != null;
        }));
        // Deleted before the assertions, so a failing assertion below still leaves the shared
        // database without this row.
        DBManager.getInstance().deleteUser(saved[0].userId);
        assertEquals("张三", saved[0].userName);
        assertEquals(0, saved[0].faceType);
        assertTrue(new File(saved[0].userPic).isFile());
        assertEquals("人脸刷卡成功！", ShadowToast.getTextOfLatestToast());
        // This path uploads to uploadData only; no sign-in request may be made.
        assertTrue(school.getCalls("/api/attendance/signByFace").isEmpty());

        // attendance camera: small box in portrait, close button hidden and ignored
        ViewGroup.LayoutParams lp = a.findViewById(R.id.cameraLayout).getLayoutParams();
        // The portrait attendance box is a fixed 560 x 520, unlike the full-screen chat camera.
        assertEquals(560, lp.width);
        assertEquals(520, lp.height);
        View close = camera(a).getView().findViewById(R.id.closeIv);
        assertEquals(View.INVISIBLE, close.getVisibility());
        close.performClick();
        idle();
        // Still shown after the click, because the attendance camera ignores close.
        assertTrue(HYConfig.isCameraShow);
    }

    @Test
    public void huaweiResultBands() throws Exception {
        HYConfig.faceRandom = 1.0f;
        String zhang = picture("zhang", 1, 0, 0);
        addHuaweiFace("S001", "张三", zhang);
        MainActivity a = startMain();
        // Opens the camera directly, without going through the URL interception.
        a.startCamera("attendance");
        assertTrue(waitFor(() -> camera(a) != null && camera(a).getView() != null));
        TextView result = text(camera(a), R.id.result_text_view);

        // similarity ~0.3: below the search threshold, no candidate; silent until the third attempt
        CameraImageSource.pictureFile = picture("other", 0.3, 0.954, 0);
        assertTrue(waitFor(() -> "提示：未检测到人脸 或 靠近重新尝试！".equals(result.getText().toString())));
        // Counts the result callbacks logged under the "app-r" tag; at least three must come
        // before the no-face tip shows.
        long attempts = ShadowLog.getLogsForTag("app-r").stream().filter(l -> l.msg.contains("结果 onResult")).count();
        assertTrue("tip after " + attempts + " attempts", attempts >= 3);
        // ~0.58: not registered
        CameraImageSource.pictureFile = picture("faint", 0.58, 0.815, 0);
        // The 0.58 picture's pattern is at about 54 degrees to zhang's, since cos 54° ≈ 0.58.
        assertTrue(waitFor(() -> NOT_REGISTERED.equals(result.getText().toString())));
        // ~0.75: low score, with the decoded name
        CameraImageSource.pictureFile = picture("near", 0.75, 0.661, 0);
        assertTrue(waitFor(() -> "提示：张三 识别率较低，靠近重新尝试！".equals(result.getText().toString())));
        // None of the three weaker pictures may lead to a sign-in.
        assertTrue(school.getCalls("/api/attendance/signByFace").isEmpty());
        // match: signed in once as attendance, with the toast
        CameraImageSource.pictureFile = zhang;
        // Back to zhang's own picture, whose coefficients are (1, 0, 0).
        assertTrue(waitFor(() -> !school.getCalls("/api/attendance/signByFace").isEmpty()));
        assertEquals("S001", lastCall(school, "/api/attendance/signByFace").get("face_uid"));
        assertTrue(waitFor(() -> "张三 刷卡成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(result.getText().toString().startsWith("识别结果：张三, 识别率："));
        // Exactly one sign-in, although the camera keeps delivering the same face.
        assertEquals(1, school.getCalls("/api/attendance/signByFace").size());
    }

    @Test
    public void rejectedHuaweiTokenIsAnError() throws Exception {
        HYConfig.faceRandom = 1.0f;
        HuaWeiHostConfig.host_token = "127.0.0.1:" + school.getPort(); // no token service there: 404
        // The service is a singleton that outlives a single test, so its private token field is
        // reached by reflection.
        Field token = HuaWeiFaceApiService.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(HuaWeiFaceApiService.getInstance(), null); // no token kept from an earlier test
        CameraImageSource.pictureFile = picture("zhang", 1, 0, 0);
        MainActivity a = startMain();
        a.startCamera("attendance");
        // The failed token request must surface as this toast.
        assertTrue(waitFor(() -> "获取token异常,请检测网络".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Records the gate's open signals instead of driving its ports. */
    @Implements(value = HYGateManager.class, isInAndroidSdk = false)
    public static class ShadowGate {
        /**
         * Static, so the app code and the test share one list. CopyOnWriteArrayList lets the app
         * append from any thread while the test reads it, and the test clears it first.
         */
        static final List<HYGateManager.HYIOPORT> opened = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void setOpenSignal(HYGateManager.HYIOPORT port) {
            // Only records the port; nothing is written to hardware.
            opened.add(port);
        }
    }

    @Test
    @Config(shadows = ShadowGate.class)
    public void entranceGateOpensOnlyWhenTheSignInIsAccepted() throws Exception {
        HYConfig.faceRandom = 1.0f;
        // The gate is only signalled with entrance guard on.
        HYConfig.entranceGuardEnable = true;
        // The static list may still hold signals from an earlier run.
        ShadowGate.opened.clear();
        String zhang = picture("zhang", 1, 0, 0);
        // (0, 1, 0) is orthogonal to zhang's (1, 0, 0), so li's face is distinct from zhang's.
        String li = picture("li", 0, 1, 0);
        addHuaweiFace("S001", "张三", zhang);
        addHuaweiFace("X001", "李四", li); // in the face set, unknown to the school: code 404
        CameraImageSource.pictureFile = li;
        MainActivity a = startMain();
        a.startCamera("attendance");
        assertTrue(waitFor(() -> "李四 刷卡失败！code = 404".equals(ShadowToast.getTextOfLatestToast())));
        // The rejected sign-in (code 404) must leave no open signal.
        assertTrue(ShadowGate.opened.isEmpty());
        CameraImageSource.pictureFile = null; // a frame without a face, then the next person
        assertTrue(waitFor(() -> "请把脸移入框内".equals(text(camera(a), R.id.name_text_view).getText().toString())));
        CameraImageSource.pictureFile = zhang;
        assertTrue(waitFor(() -> "张三 刷卡成功！".equals(ShadowToast.getTextOfLatestToast())));
        // The one accepted sign-in leaves three recorded open signals.
        assertEquals(3, ShadowGate.opened.size());
    }

    /**
     * Returns the first HYAttendanceOffline among the activity's fragments, or null before it is
     * added.
     */
    private static HYAttendanceOffline schedule(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof HYAttendanceOffline) {
                return (HYAttendanceOffline) f;
            }
        }
        return null;
    }

    private static Fragment scheduleCamera(MainActivity a) {
        // The camera is a child of the schedule screen, so it is looked up in that fragment's
        // child manager, not the activity's.
        return schedule(a).getChildFragmentManager().findFragmentById(R.id.frameLayout_camera);
    }

    /** Name shown in the first row of a record list. */
    private static String firstName(HYAttendanceOffline s, int listId) {
        RecyclerView list = s.getView().findViewById(listId);
        FaceRecordAdapter adapter = (FaceRecordAdapter) list.getAdapter();
        // A null adapter means the list has no data yet; waitFor then keeps polling.
        if (adapter == null) {
            return null;
        }
        // Creates and binds a row for position 0 by hand, as the RecyclerView has no laid-out rows
        // to read in the test.
        FaceRecordAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(s.getContext()), 0);
        adapter.onBindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.text_view_name_face_record)).getText().toString();
    }

    /** Shows the picture after a frame without a face, so the next face is sent again. */
    private static boolean show(MainActivity a, String picture) throws Exception {
        CameraImageSource.pictureFile = null;
        // Returns whether the no-face tip appeared; callers assert it before the next face counts.
        boolean noFace = waitFor(() -> "请把脸移入框内".equals(text(scheduleCamera(a), R.id.name_text_view).getText().toString()));
        CameraImageSource.pictureFile = picture;
        return noFace;
    }

    @Test
    public void scheduleAttendanceScreenFromTheJsBridge() throws Exception {
        HYConfig.faceRandom = 1.0f;
        HYConfig.DEFAULT_HOST = school.getUrl(); // /api/faceAttendance goes to DEFAULT_HOST
        school.addPerson("V001", "访客", 2, "0000000009");
        String teacher = picture("teacher", 1, 0, 0);
        String student = picture("student", 0, 1, 0);
        // (1, 0, 0), (0, 1, 0) and (0, 0, 1) are mutually orthogonal patterns, one per role.
        String visitor = picture("visitor", 0, 0, 1);
        addHuaweiFace("T001", "王老师", teacher);
        addHuaweiFace("S001", "张三", student);
        addHuaweiFace("V001", "访客", visitor);
        MainActivity a = startMain();
        // The bridge object that the page's JavaScript reaches under the name "android".
        MainActivity.JSToAndroid js = (MainActivity.JSToAndroid) shadowOf(a.webView).getJavascriptInterface("android");
        View panel = a.findViewById(R.id.constrain_layout_fragment);

        // "Y" opens the schedule screen and "N" below closes it.
        js.showOrDismissAttendanceScheduleFace("Y");
        assertTrue(waitFor(() -> schedule(a) != null && schedule(a).getView() != null
                && scheduleCamera(a) instanceof HYCameraManager && scheduleCamera(a).getView() != null));
        HYAttendanceOffline s = schedule(a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(HYConfig.isAttendanceSchedule);
        // The schedule camera hides its close button.
        assertEquals(View.INVISIBLE, scheduleCamera(a).getView().findViewById(R.id.closeIv).getVisibility());

        assertTrue(show(a, teacher));
        assertTrue(waitFor(() -> "王老师".equals(firstName(s, R.id.recycler_attendance_teacher))));
        Map<String, String> p = lastCall(school, "/api/faceAttendance");
        assertEquals("T001", p.get("user_id"));
        // hwdata carries the uid as the face set stores it (Base64), while user_id carries the
        // plain one.
        assertEquals(b64("T001"), p.get("hwdata"));
        assertEquals(HYConfig.uuid, p.get("uuid"));
        assertTrue(show(a, student));
        assertTrue(waitFor(() -> "张三".equals(firstName(s, R.id.recycler_attendance_student))));
        // The student's sign-in added no row to the teacher list.
        assertEquals(1, ((RecyclerView) s.getView().findViewById(R.id.recycler_attendance_teacher)).getAdapter().getItemCount());

        TextView toast = s.getView().findViewById(R.id.text_toast);
        assertTrue(show(a, visitor));
        assertTrue(waitFor(() -> toast.getVisibility() == View.VISIBLE
                && "非教师或学生身份，无法考勤".equals(toast.getText().toString())));
        // The refused visitor added no row to the student list.
        assertEquals(1, ((RecyclerView) s.getView().findViewById(R.id.recycler_attendance_student)).getAdapter().getItemCount());
        // A code 200 answer without data, posted straight on the event bus, must give the data
        // error text in the same toast view.
        ResultAttendanceScheduleBean noResult = new ResultAttendanceScheduleBean();
        noResult.setCode(200);
        EventBus.getDefault().post(noResult);
        idle();
        assertEquals("考勤数据异常", toast.getText().toString());

        js.showOrDismissAttendanceScheduleFace("N");
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(HYConfig.isAttendanceSchedule);
        // After "N" the camera fragment is gone, but the schedule fragment itself stays.
        assertFalse(scheduleCamera(a) instanceof HYCameraManager);
        assertNotNull(schedule(a));

        // The silent attendance screen shown next takes the schedule screen's place.
        assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, "android://attendanceSilent?show"));
        idle();
        // The schedule fragment is hidden, not removed.
        assertTrue(schedule(a).isHidden());
        // Waits until the silent screen's dialog text is filled.
        assertTrue(waitFor(() -> ((TextView) a.findViewById(R.id.text_dialog)).length() > 0));
    }
}
