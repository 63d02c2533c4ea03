/*
 * Drives the card-reader and attendance code end to end. A temporary file is the serial device
 * that HYSerialPort reads appended frames from. HYRedisManager and the record upload write to an
 * in-process Redis, and a SchoolServer on ports 80 and 443 answers configuration and member-list
 * calls. startCampus runs after the base set-up, and stopCampus undoes it in an order that lets
 * background passes finish before their connections go. HYSerialPort, HYRedisManager, DBManager
 * and the thread pool outlive a test, so their state is reset here, partly by reflection. Parsing,
 * uploads and HTTP answers run off the main thread, so every check polls the main looper through
 * waitFor.
 */
package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltevo.cotf.icampus.HYNetManager.HYRedisManager;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.HYSerial.HYSerialPort;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.bean.User;
import com.seltevo.cotf.icampus.db.DBManager;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.github.fppt.jedismock.RedisServer;
import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import redis.clients.jedis.Jedis;
import stubserver.SchoolServer;

/**
 * Attendance records to Redis and silent attendance. The only test class that binds
 * ports 80, 443 (the attendance host and the member-list CDN) and 60379 (Redis).
 */
public class AttendanceTest extends AppTestBase {
    /**
     * The same host goes into HYConfig.DEFAULT_HOST and into the page URL that switches attendance
     * mode on.
     */
    private static final String HOST = "http://attendance.campus.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SchoolServer campus;
    private RedisServer redis;
    private File serial;
    private Object savedDb;

    @Before
    public void startCampus() throws Exception {
        // The HTTPS listener needs the keystore named by the stubserver.keystore system property.
        // Without it, startCampus fails before any test runs.
        campus = new SchoolServer().start(80).startHttps(443, System.getProperty("stubserver.keystore"), "changeit");
        // Port 60379 is fixed because list() connects there directly. A restart inside a test must
        // reuse it.
        redis = RedisServer.newRedisServer(60379, InetAddress.getByName("127.0.0.1")).start();
        serial = tmp.newFile("ttyS1");
        // HYSerialPort opens whatever path this static holds. stopCampus puts the device path
        // back.
        HYSerialPort.deviceSerialPath = serial.getPath();
        HYConfig.DEFAULT_HOST = HOST;
        // Clearing the singleton makes DBManager.getInstance build a fresh one for this test. The
        // old instance is kept so stopCampus can restore it.
        savedDb = dbInstance(null);
    }

    @After
    public void stopCampus() throws Exception {
        // Destroying here and nulling the field keeps AppTestBase.stopServers, which runs after
        // this, from destroying the activity a second time.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        HYSerialPort.getInstance().release();
        // Redis is stopped before the pool is drained, so a pass that wakes now fails instead of
        // queuing more. HYRedisManager is released only after the pool is idle, because the last
        // pass may open a new connection.
        redis.stop();
        // the upload loop ends after its current 5 s sleep (its last pass may reconnect Redis)
        waitFor(() -> HYThreadPoolManager.getThreadPoolExecutor().getActiveCount() == 0);
        HYRedisManager.getInstance().release();
        ((Map<?, ?>) field(HYRedisManager.class, "cardRecord").get(HYRedisManager.getInstance())).clear();
        HYSerialPort.deviceSerialPath = "/dev/ttyS1";
        // The instance saved in startCampus goes back, including null if there was none.
        dbInstance(savedDb);
        campus.stop();
    }

    @Test
    public void attendanceRecordsArePushedToRedisAndDeleted() throws Exception {
        startMain();
        File pic1 = tmp.newFile("r1.png");
        File pic2 = tmp.newFile("r2.png");
        // Each photo is a real 8x8 PNG, so the upload can read and encode it. userPic is checked
        // to be non-empty below.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic1);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic2);
        DBManager.getInstance().addUser(new User("r1", "张三", pic1.getPath(), "S001", "0.93", "0.99", 0, 1000L, HYConfig.uuid));
        DBManager.getInstance().addUser(new User("r2", "李四", pic2.getPath(), "S002", "0.91", "0.98", 1, 2000L, HYConfig.uuid));

        // the next pass comes 5 s (main-looper time) after the last one
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list(1, "atten-photo-queue").size() == 2;
        }));
        List<String> queue = list(1, "atten-photo-queue");
        // Index 0 holds the record pushed last (r2, card S002), and index 1 holds r1. This order
        // is what the assertions pin down.
        JsonObject last = new JsonParser().parse(queue.get(0)).getAsJsonObject();
        assertEquals("S002", last.get("userCard").getAsString());
        assertEquals("李四", last.get("userName").getAsString());
        assertEquals(HYConfig.uuid, last.get("deviceUUID").getAsString());
        assertFalse(last.get("userPic").getAsString().isEmpty());
        assertEquals("S001", new JsonParser().parse(queue.get(1)).getAsJsonObject().get("userCard").getAsString());
        // A pushed record is removed from the database and its photo file deleted, so nothing is
        // sent twice.
        assertTrue(DBManager.getInstance().queryUser().isEmpty());
        assertFalse(pic1.exists() || pic2.exists());

        // Redis restarts: the broken connection is replaced, and the next record still goes
        redis.stop();
        // The new server reuses the port. The manager must replace its broken connection for r3 to
        // arrive in this empty Redis.
        redis = RedisServer.newRedisServer(60379, InetAddress.getByName("127.0.0.1")).start();
        addRecord("r3");
        assertTrue(waitFor(() -> pushed(1) && DBManager.getInstance().queryUser().isEmpty()));

        // the screen closes while a pass waits for the database: the pass still pushes its record
        // before the connection is closed, and no pass follows it
        addRecord("r4");
        // Holding DBManager's monitor makes the next pass block in queryUser. The stack check
        // below waits until that has happened before the activity is destroyed.
        synchronized (DBManager.getInstance()) {
            assertTrue(waitFor(() -> pushed(1) && Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                    t.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("queryUser"))));
            controller.pause().stop().destroy();
            controller = null;
        }
        // Once the lock is released, the blocked pass still pushes r4, giving two entries.
        assertTrue(waitFor(() -> list(1, "atten-photo-queue").size() == 2));
        addRecord("r5");
        // No third entry within 3 s shows that no pass ran after the screen closed. r5 stays in
        // the database.
        assertFalse(waitFor(() -> pushed(3), 3000));
    }

    @Test
    public void silentAttendanceMarksCardsPresentAndQueuesThem() throws Exception {
        // Each poll turns silent attendance on or off through the remote configuration. The serial
        // port's deviceOpened flag shows the result.
        MainActivity activity = startMain();
        // remote configuration: on, off, on again (each poll also fetches the device id)
        campus.setConfig(HYConfig.uuid, "{\"attendance_silent_enable\":true,\"attendance_silent_redis_select\":2}");
        poll(() -> HYSerialPort.getInstance().deviceOpened);
        campus.setConfig(HYConfig.uuid, "{\"attendance_silent_enable\":false}");
        poll(() -> !HYSerialPort.getInstance().deviceOpened);
        campus.setConfig(HYConfig.uuid, "{\"attendance_silent_enable\":true}");
        poll(() -> HYSerialPort.getInstance().deviceOpened);
        // The third configuration has no Redis select, and the value 2 from the first one is still
        // in force.
        assertEquals(2, HYConfig.attendanceSilentRedisSelect);
        // The device id comes from the same polls. The queue entries checked later embed it.
        assertTrue(waitFor(() -> HYConfig.deviceId != 0));

        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing a page at the attendance URL is what turns attendance mode on.
        client.onPageFinished(webView, HOST + "/iboard/" + HYConfig.uuid + HYConfig.attendanceUrl);
        assertTrue(HYConfig.isAttendanceWebview);
        assertTrue(client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?show"));
        assertTrue(waitFor(() -> members(activity) == 3));

        // one frame, two cards: 0x30 is within the threshold (77), 0x60 is not
        append(frame("1234560000000002" + "30", "1234560000000003" + "60"));
        // Two cards arrive in one frame. Distance 0x30 = 48 is within 77 and is marked present;
        // 0x60 = 96 is beyond it and is not.
        assertTrue(waitFor(() -> present(activity, "0000000002")));
        assertFalse(present(activity, "0000000003"));
        // the distance panel starts slid out; a downward drag from the top of the screen brings it
        // back, and dragging its seek bar to the top (104) takes in the farther card
        View root = activity.findViewById(R.id.fragment_root);
        View panel = activity.findViewById(R.id.constraint_seek_layout);
        assertTrue(waitFor(() -> panel.getVisibility() == View.INVISIBLE));
        // The drag starts 10 px from the top of the root view and moves 100 px down. This is what
        // brings the distance panel back.
        drag(root, root.getWidth() / 2f, 10, root.getWidth() / 2f, 110);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar_indicator);
        int[] rootAt = new int[2];
        int[] seekAt = new int[2];
        root.getLocationInWindow(rootAt);
        seekBar.getLocationInWindow(seekAt);
        // The seek bar's centre is taken in root coordinates, because drag dispatches to the root
        // view.
        float y = seekAt[1] - rootAt[1] + seekBar.getHeight() / 2f;
        // Dragging from the bar's middle to its right end sets the maximum of 104. This lets 96
        // pass, so card 3 becomes present.
        drag(root, seekAt[0] - rootAt[0] + seekBar.getWidth() / 2f, y, seekAt[0] - rootAt[0] + seekBar.getWidth(), y);
        assertTrue(present(activity, "0000000003"));

        // Both cards must reach queue rfid3-queue in Redis database 2, the database chosen by the
        // configuration. The wait is 20 s because sends are spaced.
        assertTrue(waitFor(() -> list(2, "rfid3-queue").size() == 2, 20000));
        String device = String.format("%018d", HYConfig.deviceId);
        for (String item : list(2, "rfid3-queue")) {
            // Each entry is the device id padded to 18 digits and the card padded to 18 digits (17
            // zeros then 2 or 3), followed by 14 more digits.
            assertTrue(item, item.matches(device + "0{17}[23]\\d{14}"));
        }

        assertTrue(client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?hide"));
        assertEquals(View.GONE, activity.findViewById(R.id.constrain_layout_fragment).getVisibility());
    }

    @Test
    public void parsesWholeSplitAndDamagedFrames() throws Exception {
        final List<String> cards = Collections.synchronizedList(new ArrayList<String>());
        HYConfig.isAttendanceWebview = true;
        HYSerialPort port = HYSerialPort.getInstance();
        // Each callback is recorded as card/brand/distance/count, so the assertions can compare
        // whole strings.
        port.setOnSerialPortCallBack((card, brand, dis, count) -> cards.add(card + "/" + brand + "/" + dis + "/" + count));
        port.openSerialPort();

        // In ABCDEF0000000002 the first three bytes are the brand and the rest is the card. The
        // last byte is the distance, so 0x2C gives 44 and 0x90 gives 144.
        feed(frame("ABCDEF0000000002" + "2C", "ABCDEF00000000AB" + "90"));
        assertTrue(waitFor(() -> cards.size() == 2));
        assertEquals("0000000002/ABCDEF/44/1", cards.get(0));
        assertEquals("00000000AB/ABCDEF/144/1", cards.get(1));

        // a frame in two reads is put together again; the count of a card goes up per reading
        byte[] split = frame("ABCDEF0000000002" + "40");
        // The frame is split after 7 bytes. The parser must buffer the first part until the rest
        // arrives.
        feed(Arrays.copyOf(split, 7));
        feed(Arrays.copyOfRange(split, 7, split.length));
        assertTrue(waitFor(() -> cards.size() == 3));
        // The count is 2 because card 2 was already read once while attendance mode was on.
        assertEquals("0000000002/ABCDEF/64/2", cards.get(2));

        // a frame missing its first byte and a heartbeat give no card; the next whole frame does
        byte[] damaged = frame("ABCDEF0000000005" + "40");
        // Without its first byte, the frame has no valid start and yields nothing. The heartbeat
        // after it yields nothing either.
        feed(Arrays.copyOfRange(damaged, 1, damaged.length));
        feed(hex("5ABB00CA"));
        feed(frame("ABCDEF0000000007" + "40"));
        assertTrue(waitFor(() -> cards.size() == 4));
        assertEquals("0000000007/ABCDEF/64/1", cards.get(3));

        // with attendance mode off the count is not kept
        HYConfig.isAttendanceWebview = false;
        // parseData is called directly with the hex text, skipping the serial read. The second
        // reading still reports count 1 at index 5.
        port.parseData(hexString(frame("ABCDEF0000000009" + "40")));
        port.parseData(hexString(frame("ABCDEF0000000009" + "40")));
        assertEquals("0000000009/ABCDEF/64/1", cards.get(5));
    }

    @Test
    public void redisQueueKeepsEachCardOncePerMinuteAndFiveSeconds() throws Exception {
        // API is set because, going by the assertions, queuing uses Redis database 0 here.
        // deviceId 7 appears in the entry as 17 zeros then 7.
        HYConfig.API = "attendance.campus.example";
        HYConfig.deviceId = 7;
        HYConfig.isAttendanceWebview = true;
        HYRedisManager manager = HYRedisManager.getInstance();
        Map<String, Integer> counts = new HashMap<>();
        counts.put("0000000042", 3);

        // The first push queues one entry, and the card is recorded with the time it was sent.
        manager.setValuesViaMap(counts);
        assertEquals(1, list(0, "rfid3-queue").size());
        assertTrue(list(0, "rfid3-queue").get(0).matches("0{17}70{16}42\\d{14}"));
        // 6 s later (Redis time) the key is gone, but the card is still within its minute
        redis.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofSeconds(6)));
        manager.setValuesViaMap(counts);
        // The send time is moved back 59 s, just under a minute, and nothing is queued. 2 s more
        // makes it 61 s, which is past the minute, so a second entry is queued.
        age("0000000042", 59000);
        manager.setValuesViaMap(counts);
        assertEquals(1, list(0, "rfid3-queue").size());
        age("0000000042", 2000);
        manager.setValuesViaMap(counts);
        assertEquals(2, list(0, "rfid3-queue").size());
        // a second writer within 5 s of the last push finds the key and queues nothing
        manager.setValue("0000000042", "3");
        assertEquals(2, list(0, "rfid3-queue").size());

        // attendance mode off forgets the minute; no device id sends nothing
        HYConfig.isAttendanceWebview = false;
        // A call with attendance mode off clears the card's minute. A later send then depends only
        // on the key and the device id.
        manager.setValuesViaMap(counts);
        HYConfig.isAttendanceWebview = true;
        // Another 6 s on the Redis clock (12 s in all) expires the key again, so only deviceId
        // decides the next two calls.
        redis.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofSeconds(12)));
        HYConfig.deviceId = 0;
        manager.setValuesViaMap(counts);
        assertEquals(2, list(0, "rfid3-queue").size());
        HYConfig.deviceId = 7;
        manager.setValuesViaMap(counts);
        assertEquals(3, list(0, "rfid3-queue").size());
    }

    @Test
    public void serialPortOpensOnlyAnExistingDeviceAndNotOnceReleased() throws Exception {
        // released while its open task still waits for a pool thread: the task opens nothing
        final List<String> stale = Collections.synchronizedList(new ArrayList<String>());
        // Three tasks block on this latch and hold pool threads. The serial port's open task then
        // waits in the queue while release() runs.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            HYThreadPoolManager.getInstance().execRunnable(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        HYSerialPort released = HYSerialPort.getInstance();
        released.setOnSerialPortCallBack((card, brand, dis, count) -> stale.add(card));
        released.openSerialPort();
        released.release();
        busy.countDown();
        // The pool must be idle and its queue empty before the frame is appended. That proves the
        // stale open task has already run and opened nothing.
        assertTrue(waitFor(() -> HYThreadPoolManager.getThreadPoolExecutor().getQueue().isEmpty()
                && HYThreadPoolManager.getThreadPoolExecutor().getActiveCount() == 0));
        append(frame("ABCDEF0000000002" + "2C"));

        // a device that is not there is not open, so the next poll opens it again
        HYSerialPort.deviceSerialPath = new File(tmp.getRoot(), "ttyS9").getPath();
        HYSerialPort.getInstance().openSerialPort();
        assertTrue(waitFor(() -> !HYSerialPort.getInstance().deviceOpened));
        HYSerialPort.deviceSerialPath = serial.getPath();
        final List<String> cards = Collections.synchronizedList(new ArrayList<String>());
        HYSerialPort.getInstance().setOnSerialPortCallBack((card, brand, dis, count) -> cards.add(card));
        HYSerialPort.getInstance().openSerialPort();
        // The instance opened on the real path reads the frame written earlier. The released
        // instance's callback never fires, which is why stale stays empty.
        assertTrue(waitFor(() -> cards.contains("0000000002")));
        assertTrue(stale.isEmpty());
    }

    @Test
    public void emptyBrokenOrMissingMemberListShowsItsText() throws Exception {
        // A one-element array can be changed from inside the anonymous server, which decides
        // whether members_info.json gets the error page.
        boolean[] errorPage = {true};
        campus.stop();
        campus = new SchoolServer() {
            @Override
            public synchronized void handle(HttpExchange ex) throws IOException {
                if (!errorPage[0] || !ex.getRequestURI().getPath().endsWith("members_info.json")) {
                    super.handle(ex);
                    return;
                }
                // Status 200 with a length of 0 means a chunked body. The app receives a success
                // that is not member JSON.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("<html><body>Service Unavailable</body></html>".getBytes());
                ex.close();
            }
        }.start(80).startHttps(443, System.getProperty("stubserver.keystore"), "changeit");
        MainActivity activity = startMain();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // a 200 answer that is not member JSON
        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?show");
        assertTrue(waitFor(() -> "考勤人员加载失败，请稍后重试".equals(dialogText(activity))));

        errorPage[0] = false;
        ((Map<?, ?>) field(SchoolServer.class, "persons").get(campus)).clear();
        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?hide");
        // The panel is hidden before each show, so the list is fetched again.
        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?show");
        assertTrue(waitFor(() -> "暂无考勤人员".equals(dialogText(activity))));
        assertEquals(View.GONE, activity.findViewById(R.id.attendance_view).getVisibility());

        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?hide");
        // With the server down, the request fails outright. The same load-failure text appears
        // together with the error panel.
        campus.stop();
        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?show");
        assertTrue(waitFor(() -> "考勤人员加载失败，请稍后重试".equals(dialogText(activity))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.constraint_load_error).getVisibility());

        // the screen is closed before the list comes; the late answer finds no views to fill
        campus.start(80).startHttps(443, System.getProperty("stubserver.keystore"), "changeit");
        client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?hide");
        // HttpUtil's shared AsyncHttpClient runs requests on this pool. An active count of 0 means
        // the late response has been handled.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) field(HttpUtil.class, "client").get(null)).getThreadPool();
        String members = "/apps/test_files/attendance_members_info.json";
        int asked = campus.getCalls(members).size();
        // While the lock is held, the request can reach handle but gets no answer until the
        // activity is destroyed.
        synchronized (campus) {
            client.shouldOverrideUrlLoading(webView, "android://attendanceSilent?show");
            controller.pause().stop().destroy();
            controller = null;
        }
        // One more call to the members file shows the request really went out. The idle() after it
        // delivers any callback the answer posted to the main looper.
        assertTrue(waitFor(() -> campus.getCalls(members).size() == asked + 1 && requests.getActiveCount() == 0));
        idle();
    }

    /** Lets a second of main-looper time pass (passes come 5 s apart); true when n records are queued. */
    private static boolean pushed(int n) {
        // Each call moves the main-looper clock by 1 s. Used inside waitFor, it lets the 5 s
        // passes come around.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list(1, "atten-photo-queue").size() == n;
    }

    /** Stores an attendance record with its photo, as a face match leaves it. */
    private void addRecord(String id) throws Exception {
        File pic = tmp.newFile(id + ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
        // The record's card number is its id. The photo must exist, because a pass reads it and
        // then deletes it.
        DBManager.getInstance().addUser(new User(id, "王五", pic.getPath(), id, "0.9", "0.9", 0, 3000L, HYConfig.uuid));
    }

    /** The remote configuration poll of a resume once its 30 s (and getDeviceInfo's 3 s) have passed. */
    private void poll(Callable<Boolean> outcome) throws Exception {
        // Zeroing both timestamps lifts the 30 s and 3 s throttles. The pause and resume then
        // start a new configuration poll at once.
        for (String name : new String[]{"versionTimeMillin", "getDeviceInfoTimeMillin"}) {
            field(MainActivity.class, name).setLong(controller.get(), 0L);
        }
        controller.pause().resume();
        assertTrue(waitFor(outcome));
    }

    /** Moves a card's last send in HYRedisManager back by ms, as if that time had passed. */
    @SuppressWarnings("unchecked")
    private static void age(String cardNo, long ms) throws Exception {
        Map<String, Long> record = (Map<String, Long>) field(HYRedisManager.class, "cardRecord").get(HYRedisManager.getInstance());
        // Subtracting from the stored time makes the manager see the last send as ms older. For
        // example, 59000 makes it appear 59 s ago.
        record.put(cardNo, record.get(cardNo) - ms);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String dialogText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_dialog)).getText().toString();
    }

    private static int members(MainActivity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler_view_attendance)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Whether the member's tile is drawn highlighted (white name). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean present(MainActivity activity, String cardNo) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_view_attendance);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each item is bound into a new holder rather than read from the screen, so items
            // scrolled out of view are also checked.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView card = holder.itemView.findViewById(R.id.text_view_card_no);
            if (cardNo.contentEquals(card.getText())) {
                return ((TextView) holder.itemView.findViewById(R.id.text_view_name)).getCurrentTextColor() == Color.WHITE;
            }
        }
        return false;
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) and lifted, dispatched to the view as a touch arrives. */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        // All three events share the down time. The move comes 50 ms after the down and the up
        // after 100 ms, which is the way a real gesture arrives.
        for (MotionEvent event : new MotionEvent[]{MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0),
                MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x2, y2, 0),
                MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0)}) {
            view.dispatchTouchEvent(event);
            // Each event is recycled after dispatch, since obtain takes it from the shared pool.
            event.recycle();
        }
        idle();
    }

    /** A card-reader frame: 5A 20, length (9 bytes per card), cards (brand, card, distance), check, CA. */
    private static byte[] frame(String... cards) {
        // The length counts 9 bytes per card, with 18 hex digits per card string. For example, two
        // cards give 18, written as 0012.
        StringBuilder s = new StringBuilder("5A20").append(String.format("%04X", 9 * cards.length));
        for (String card : cards) {
            s.append(card);
        }
        // The check byte is always 00, and the parser in these tests accepts it.
        return hex(s.append("00CA").toString());
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte. An odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private void append(byte[] bytes) throws Exception {
        // The file is opened in append mode, so earlier frames stay and the port reads only the
        // new bytes.
        try (FileOutputStream out = new FileOutputStream(serial, true)) {
            out.write(bytes);
        }
    }

    /** Appends one read's bytes and waits until the port has taken them in. */
    private void feed(byte[] bytes) throws Exception {
        HYSerialPort port = HYSerialPort.getInstance();
        String chunk = hexString(bytes);
        append(bytes);
        assertTrue(waitFor(() -> {
            // Reading the builder while the reader thread appends to it may throw. That attempt
            // counts as not yet taken in and is tried again.
            try {
                return port.receiveDataString.endsWith(chunk) || port.receiveDataStringBuilder.toString().endsWith(chunk);
            } catch (RuntimeException readerWasWriting) {
                return false;
            }
        }));
    }

    private static List<String> list(int db, String key) {
        // Each call opens its own connection and selects the database. Listing from 0 to -1
        // returns the whole list, newest first.
        try (Jedis jedis = new Jedis("127.0.0.1", 60379)) {
            jedis.select(db);
            return jedis.lrange(key, 0, -1);
        }
    }

    /** Sets DBManager's singleton (kept across tests) and returns the one it replaces. */
    private static Object dbInstance(Object value) throws Exception {
        Field field = field(DBManager.class, "instance");
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
