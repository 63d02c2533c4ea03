package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seltevo.cotf.icampus.HYAdapter.HYGridViewAdapter;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceFragment;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.HYModel.HYModuleModel;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.SchoolServer;

/** Board page, its URL commands, the pop-up web view, the module bar and network monitoring. */
public class BoardTest extends AppTestBase {
    /**
     * Device id the app derives for itself; the board URL and every server-side device record are
     * keyed by it.
     */
    private String uuid;

    @Before
    public void setUp() {
        // Built from the same application context the app uses, so it matches the id the app sends
        // to the server.
        uuid = new DeviceUuid(RuntimeEnvironment.getApplication()).getDeviceUuidString();
        configure(school.getUrl());
    }

    @After
    public void tearDown() {
        // Runs the started activity through the rest of its lifecycle, if one was started, so it
        // does not outlive the test. Glide's singleton is torn down as well, so image loads from
        // one test cannot reach the next.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        Glide.tearDown();
    }

    /**
     * Expected board address, for example the server URL followed by "/iboard/" and the uuid.
     */
    private String board() {
        return school.getUrl() + "/iboard/" + uuid;
    }

    /**
     * Reads what the shadow recorded as the last loadUrl argument; no page is actually fetched.
     */
    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * All three conditions must hold together: the static flag, the visible layout and a camera
     * fragment in its container. The fragment is added through a transaction, so the check polls
     * instead of reading once.
     */
    private static boolean cameraShown(MainActivity a) throws Exception {
        return waitFor(() -> HYConfig.isCameraShow
                && a.findViewById(R.id.cameraLayout).getVisibility() == View.VISIBLE
                && a.getSupportFragmentManager().findFragmentById(R.id.camera_manager) instanceof HYCameraManager);
    }

    /**
     * Checked without waiting, because the tests expect a cancel to take effect before
     * shouldOverrideUrlLoading returns.
     */
    private static boolean cameraStopped(MainActivity a) {
        return !HYConfig.isCameraShow && a.findViewById(R.id.cameraLayout).getVisibility() == View.INVISIBLE;
    }

    /**
     * Minimal request that reports itself as a main-frame GET with no headers and no redirect, for
     * feeding onReceivedError the way a failed page load would.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void boardPageRoutesItsUrlCommands() throws Exception {
        MainActivity a = startMain();
        WebView web = a.findViewById(R.id.webView);
        assertEquals(board(), HYConfig.URL_WEB_iBoard(uuid));
        assertEquals(board(), lastUrl(web));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Both facelogin variants must open the camera, and each cancelCamera must close it again
        // before the next one.
        assertTrue(client.shouldOverrideUrlLoading(web, "android://facelogin?person"));
        assertTrue(cameraShown(a));
        assertTrue(client.shouldOverrideUrlLoading(web, "android://cancelCamera"));
        assertTrue(cameraStopped(a));
        assertTrue(client.shouldOverrideUrlLoading(web, "android://facelogin?chat"));
        assertTrue(cameraShown(a));
        assertTrue(client.shouldOverrideUrlLoading(web, "android://cancelCamera"));
        assertTrue(cameraStopped(a));
        // Only checked as consumed; the test asserts no visible effect for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "android://attendance_guard_enable"));

        View silent = a.findViewById(R.id.constrain_layout_fragment);
        View refresh = a.findViewById(R.id.refresh);
        // Showing the silent attendance swaps the refresh button for the fragment container
        // holding an HYAttendanceFragment.
        assertTrue(client.shouldOverrideUrlLoading(web, "android://attendanceSilent?show"));
        idle();
        assertEquals(View.VISIBLE, silent.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_layout_content) instanceof HYAttendanceFragment);
        // nothing serves the member list here: its failure must land before the activity goes
        assertTrue(waitFor(() -> ((TextView) a.findViewById(R.id.text_dialog)).length() > 0));
        assertTrue(client.shouldOverrideUrlLoading(web, "android://attendanceSilent?hide"));
        assertEquals(View.GONE, silent.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // Finishing on the HfAttendance hash route marks the attendance page and opens the camera;
        // finishing on the board's hash route clears the mark and closes it.
        client.onPageFinished(web, school.getUrl() + "/#/HfAttendance");
        assertTrue(HYConfig.isAttendanceWebview);
        assertTrue(cameraShown(a));
        client.onPageFinished(web, board().replace("/iboard/", "/#/iboard/"));
        assertFalse(HYConfig.isAttendanceWebview);
        assertTrue(cameraStopped(a));

        String failing = school.getUrl() + "/#/notice";
        // A main-frame connection error leaves the failing URL as the last load, so the client
        // does not navigate elsewhere, and shows the error's description in the in-page toast
        // view.
        client.onReceivedError(web, mainFrame(failing), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        assertEquals(failing, lastUrl(web));
        TextView toast = a.findViewById(R.id.text_toast);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("net::ERR_CONNECTION_REFUSED", toast.getText().toString());

        // The first refresh returns to the board. A second refresh straight after is refused: the
        // failing page stays loaded and a "too frequent" toast appears.
        refresh.performClick();
        assertEquals(board(), lastUrl(web));
        web.loadUrl(failing);
        refresh.performClick();
        idle();
        assertEquals(failing, lastUrl(web));
        assertEquals("提示：不要点击太频繁哦！", ShadowToast.getTextOfLatestToast());

        // An http link from the board is not loaded in the board; it opens the pop-up, whose
        // second web view loads it.
        String popLink = school.getUrl() + "/delay/notice";
        assertTrue(client.shouldOverrideUrlLoading(web, popLink));
        View pop = a.findViewById(999);
        assertNotNull(pop);
        assertEquals(popLink, lastUrl(pop.findViewById(R.id.webView2)));
        // While the pop-up is up, the board page's links are held back.
        assertTrue(client.shouldOverrideUrlLoading(web, "android://facelogin?person"));
        // The facelogin link is still consumed, but the camera flag stays off.
        assertFalse(HYConfig.isCameraShow);
        pop.findViewById(R.id.close).performClick();
        assertNull(a.findViewById(999));
    }

    @Test
    public void popUpViewAndSchoolHomeButton() throws Exception {
        // The home URL is pointed at the stub server so the pop-up's load can be compared exactly.
        String home = school.getUrl() + "/home/index.html";
        school.setConfig(uuid, "{\"school_home_url\":\"" + home + "\"}");
        MainActivity a = startMain();
        View homeBtn = a.findViewById(R.id.schoolHome);
        // Also waits for the device record, since the brandStatus report at the end is checked
        // against it.
        assertTrue(waitFor(() -> homeBtn.getVisibility() == View.VISIBLE && school.getDevice(uuid) != null));

        homeBtn.performClick();
        View pop = a.findViewById(999);
        assertNotNull(pop);
        assertEquals(home, lastUrl(pop.findViewById(R.id.webView2)));
        // The home button hides while the pop-up is open and comes back when it closes.
        assertEquals(View.INVISIBLE, homeBtn.getVisibility());

        pop.findViewById(R.id.close).performClick();
        assertNull(a.findViewById(999));
        assertEquals(View.VISIBLE, homeBtn.getVisibility());
        assertTrue(waitFor(() -> "board".equals(school.getDevice(uuid).brandStatus)));
        // Closing reports the "board" state exactly once, carrying this device's uuid.
        List<SchoolServer.Call> calls = school.getCalls("/api/device/brandStatus");
        assertEquals(1, calls.size());
        assertEquals(uuid, calls.get(0).params.get("uuid"));
    }

    @Test
    public void popUpRulesAndNoSchoolHome() throws Exception {
        MainActivity a = startMain();
        // Waits for the app's version request before checking that the button stays hidden when no
        // home URL was configured.
        assertTrue(waitFor(() -> !school.getCalls("/api/version").isEmpty()));
        View homeBtn = a.findViewById(R.id.schoolHome);
        assertEquals(View.INVISIBLE, homeBtn.getVisibility());
        homeBtn.performClick();
        idle();
        assertEquals("没有设置学校首页，请联系管理员配置！", ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(999));

        // A pop-up that navigates back to the server's home page closes itself.
        a.showPopView(school.getUrl() + "/sso/login");
        WebView alert = a.findViewById(999).findViewById(R.id.webView2);
        WebViewClient alertClient = shadowOf(alert).getWebViewClient();
        // false lets the pop-up load other server pages itself; only the server root closes it.
        assertFalse(alertClient.shouldOverrideUrlLoading(alert, school.getUrl() + "/oauth/me"));
        assertTrue(alertClient.shouldOverrideUrlLoading(alert, school.getUrl() + "/"));
        assertNull(a.findViewById(999));
        // Closing this way also reports brandStatus once.
        assertTrue(waitFor(() -> school.getCalls("/api/device/brandStatus").size() == 1));
    }

    /**
     * One module item; the same icon serves both the normal and the selected state.
     */
    private static String module(String name, String url, boolean full, String type, String icon) throws Exception {
        return new JSONObject().put("name", name).put("url", url).put("is_full_url", full).put("type", type)
                .put("icon_url_normal", icon).put("icon_url_select", icon).toString();
    }

    /**
     * Two-item bar: an "iboard" item with an empty URL and a "meeting" item with a relative URL.
     * The white list is passed in so tests can include or leave out this device.
     */
    private String modules(String whiteList) throws Exception {
        String icon = school.getUrl() + "/avatar/T001.png";
        return "{\"config\":{\"default_select\":0,\"show_count\":2,\"item_width\":100,\"item_space\":5,\"view_height\":50},"
                + "\"style\":{\"font_color_normal\":\"#333333\",\"font_color_select\":\"#FFFFFF\","
                + "\"background_color_normal\":\"#FFFFFF\",\"background_color_select\":\"#3366FF\"},"
                + "\"white_list\":\"" + whiteList + "\",\"items\":["
                + module("班牌", "", false, "iboard", icon) + "," + module("会议", "/meeting/1", false, "meeting", icon) + "]}";
    }

    @Test
    public void moduleBarFromTheRemoteConfig() throws Exception {
        // The white list "other,<uuid>" names this device, so the bar must appear.
        school.setConfig(uuid, "{\"modules\":" + modules("other," + uuid) + "}");
        MainActivity a = startMain();
        View bar = a.findViewById(R.id.hsvLayout);
        GridView grid = a.findViewById(R.id.gridview);
        // Waits until both item views exist, not just the adapter, because the second child is
        // read next.
        assertTrue(waitFor(() -> bar.getVisibility() == View.VISIBLE && grid.getAdapter() instanceof HYGridViewAdapter
                && grid.getChildCount() == 2));
        HYGridViewAdapter adapter = (HYGridViewAdapter) grid.getAdapter();
        // The iboard item's empty URL becomes the board address; the meeting item's relative path
        // is prefixed with the server URL.
        assertEquals(board(), adapter.dataList.get(0).url);
        assertEquals(school.getUrl() + "/meeting/1", adapter.dataList.get(1).url);
        View second = grid.getChildAt(1);
        assertEquals("会议", ((TextView) second.findViewById(R.id.module_title_textview)).getText().toString());
        // The icon arrives asynchronously through Glide, and the server must have served the
        // avatar path.
        assertTrue(waitFor(() -> ((ImageView) second.findViewById(R.id.module_icon_image)).getDrawable() != null));
        assertFalse(school.getCalls("/avatar/T001.png").isEmpty());

        // Clicking a module loads its URL in the main web view and moves the selection to its
        // index.
        second.findViewById(R.id.module_btn).performClick();
        WebView web = a.findViewById(R.id.webView);
        assertEquals(school.getUrl() + "/meeting/1", lastUrl(web));
        assertEquals(1, adapter.currentSelected);
    }

    @Test
    public void moduleUrlAndWhiteListRules() throws Exception {
        MainActivity a = startMain();
        HYModuleModel m = new HYModuleModel();
        m.type = "meeting";
        m.url = "/meeting/2";
        // Relative "/meeting/2" on a meeting item becomes the server URL plus that path.
        m.handlerUrl();
        assertEquals(school.getUrl() + "/meeting/2", m.url);
        // iboard, news and a missing type all map to the board address, whatever URL they carry.
        for (String type : new String[]{"iboard", "news", null}) {
            m.type = type;
            m.url = "/x";
            m.handlerUrl();
            assertEquals(board(), m.url);
        }
        // With isFullUrl set, the URL is kept as given; here the type is still null from the loop.
        m.isFullUrl = true;
        m.url = "http://other.example/page";
        m.handlerUrl();
        assertEquals("http://other.example/page", m.url);

        // A device that is not on the white list gets no module bar.
        JSONObject mods = new JSONObject(modules("other-device"));
        // The white list "other-device" does not contain this uuid, so the bar stays hidden and no
        // adapter is set.
        a.helpHandleModuleView(mods.getJSONArray("items"), mods.getJSONObject("config"),
                mods.getJSONObject("style"), mods.getString("white_list"));
        assertEquals(View.GONE, a.findViewById(R.id.hsvLayout).getVisibility());
        assertNull(((GridView) a.findViewById(R.id.gridview)).getAdapter());
        // An empty item list hides the bar; the next list with items shows it.
        a.helpHandleModuleView(new JSONArray(), mods.getJSONObject("config"), mods.getJSONObject("style"), uuid);
        assertEquals(View.GONE, a.findViewById(R.id.hsvLayout).getVisibility());
        a.helpHandleModuleView(mods.getJSONArray("items"), mods.getJSONObject("config"), mods.getJSONObject("style"), uuid);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hsvLayout).getVisibility());
        assertEquals(2, ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /**
     * Swaps the shadow ConnectivityManager's active network (null means none) and broadcasts the
     * connectivity change. idle() then runs the main looper so the app's receiver has handled it
     * before the caller asserts.
     */
    private static void network(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkChangesShowTheTipOrReload() throws Exception {
        MainActivity a = startMain();
        WebView web = a.findViewById(R.id.webView);
        assertEquals(board(), lastUrl(web));

        // Losing the network hides the web view, shows the no-network image and tip text, and
        // raises a toast.
        network(null);
        assertFalse(MyApplication.getInstance().isNetConnected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("没有网络，请在设置中，检查网络设置，是否已经联网！",
                ((TextView) a.findViewById(R.id.settingTextView)).getText().toString());
        assertEquals("没有网络，请检查网络设置，是否已经联网！", ShadowToast.getTextOfLatestToast());

        // Loading a blank page first makes the final check prove that reconnecting reloads the
        // board itself.
        web.loadUrl("about:blank");
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertTrue(MyApplication.getInstance().isNetConnected());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView).getVisibility());
        assertEquals(board(), lastUrl(web));
    }
}
