/*
 * Holds the app's settings as static fields that any class reads and writes directly. It sets
 * defaults for hosts, shutdown and startup times, face matching, cameras, attendance and the input
 * method. updateHost derives the API and web URLs from one base address, and URL_WEB_iBoard builds
 * the page URL for each device. Every process starts from these defaults.
 */
package com.seltevo.cotf.icampus.util;

import java.util.ArrayList;
import java.util.List;

public class HYConfig {
    public static final String Blank_Url = "about:blank";
    //ping连接
    public static String TestNetConnectHost = "203.0.113.16";
    //默认host
    public static String DEFAULT_SCHOOLHOME = "";
    public static String DEFAULT_HOST = "";
    //刷新
    public static boolean showRefreshButton = false;

    //web_url
    public static String Current_URL = "";

    /**
     * These three fields are set together by updateHost.
     */
    public static String API = "";
    public static String API_HOST = "";
    public static String URL_WEB = "";

    //定时开关机
    public static String shutdownTime = "21:00";
    public static String startupTime = "07:00";

    public static boolean ShutDownTrue = false;

    /*
     * 人脸识别
     */
    public static float faceRandom = 0.5f;
    public static String faceWhiteList = "";
    public static double face_similar = 0.75;
    public static double face_huawei_similar = 0.85;
    public static boolean face_use_base64 = true;

    public static String shutdownTimeForAoYing = "21:00";
    public static String startupTimeForAoYing = "07:00";

    public static Boolean isShutdownForAoYing = false;
    public static long startupLongTimeForAoYing = 0;

    public static String schoolID = "";

    public static int selectId = 0;

    /**
     * With the default of 1, updateHost adds /iboard to the web URL unless isOlder is set.
     */
    public static int radioIndex = 1;

    /**
     * When true, updateHost uses the host itself as the web URL, and URL_WEB_iBoard adds no device
     * id.
     */
    public static boolean isOlder = false;

    public static String Model = "";

    /**
     * A SimpleDateFormat pattern: year/month/day, then hours and minutes.
     */
    public static String TimeStyle = "yyyy/MM/dd HH:mm";

    public static String SettingPassword = "SETTING_PASSWORD_PLACEHOLDER";

    public static boolean isLoadingError = false;

    public static String classID = "";
    public static String className = "";

    public static boolean isShutDown = true;

    public static String uuid = "";
    public static int deviceId = 0;
    public static List<String> nameList = new ArrayList<>();
    public static List<String> idList = new ArrayList<>();

    /**
     * Key strings whose names match faceRandom and face_use_base64 above.
     */
    public static class SP_Keys {
        public static final String Sp_Face_Random = "face_random";
        public static final String Sp_Face_User_Base64 = "face_use_base64";
    }

    public static class Camera_Config {
        public static final String Camera_Config_Rotation = "Camera_Config_Rotation";
        public static final String Camera_Config_Mirror = "Camera_Config_Mirror";
        public static final String Camera_Config_Front_Or_Back = "Camera_Config_Front_Or_Back";
        public static final String Camera_Config_Changed = "Camera_Config_Changed";
        public static final String Camera_Config_Changed_3QM282 = "Camera_Config_Changed_3QM282";
    }

    //对应网页，考勤设置，设置时间的onch
    public static  boolean shutDownFlag = false;
    public static  boolean shutDownFlagForce = false;
    /**
     * These defaults are the four-letter string null, not a null reference.
     */
    public static  String shutDownForceTime = "null";
    public static  String startForceTime = "null";

    //用于记录广播触发命令
    public static  boolean shutdownBoardcastCall = false;

    /**
     * BootService skips its relaunch checks while this is true.
     */
    public static boolean exitFlag = false;

    public static boolean BaiduApiFlag = false;

    public static boolean isCameraShow = false;

    public static boolean isAttendanceWebview = false;

    public static boolean isAttendanceSchedule = false;

    public static boolean isNaviBarHide = false;

    /**
     * Both arrays stay null until something assigns them.
     */
    public static int[] timeon;

    public static int[] timeoff;

    public static String attendanceUrl = "/#/HfAttendance";

    public static final String Camera_Type_Person = "person";
    public static final String Camera_Type_Attendance = "attendance";
    public static final String Camera_Type_Attendance_Elastic = "elasticAttendance";
    public static final String Camera_Type_Attendance_Schedule = "attendance_Schedule";
    public static final String Camera_Type_chat = "chat";

    //考勤接口
    //第一次外网
    public static String HFJMGLXX_HOST_1 = "attendance-test.example:9001";
    /**
     * updateAttendanceHost replaces this value; the _DEFAULT pair below starts with the same two
     * values as this pair.
     */
    public static String HFJMGLXX_HOST = "attendance-api.example";

    //第一次负载均衡
    public static String HFJMGLXX_HOST_DEFAULT_1 = "attendance-test.example:9001";
    public static String HFJMGLXX_HOST_DEFAULT = "attendance-api.example";
    /**
     * Set by updateAttendanceEnable.
     */
    public static boolean HFJMGLXX_ATTEN_ENABLE = false;
    public static boolean HFJMGLXX_ATTEN_POST = false;

    //展厅设备，需要在考勤推送包含图片
    public static final String[] HFJM_ZhanTing_Devices = {"8585c990-31e4-3740-b972-859a168a3dc1",
                                                            "a2e0f63f-aa59-3dfe-b1b4-d90b79f32ccb"};
    //门禁开关
    public static boolean entranceGuardEnable = false;

    //考勤小窗类型，是否开启
    //小窗模式是否支持设置小窗的类型，上班，下班 ；默认false
    public static boolean attendanceSilentEnable = false;
    //红外、激光遮挡对应的redis端口及数据库
    public static int redisPort = 60379;
    public static int attendanceSilentRedisSelect = 0;

    //切换输入法
    public static String inputDefault = "com.android.inputmethod.latin/.LatinIME";
    /**
     * Package part of inputDefault, which names the input method in package/class form.
     */
    public static String inputPackageNameDefault = "com.android.inputmethod.latin";


    /**
     * Package-private constructor; all members are static.
     */
    HYConfig() {
    }

    public static String URL_WEB_iBoard(String uuid) {
        if (HYConfig.isOlder) {
            return URL_WEB;
        } else {
            return URL_WEB + "/" + uuid;
        }
    }

    public static void updateHost(String host) {
        if (host.length() < 7) {
            return;
        }
        if (HYConfig.isOlder) {
            HYConfig.API_HOST = host;
            HYConfig.URL_WEB = host;
            HYConfig.API = host.substring(7);
        } else {
            if (HYConfig.radioIndex == 1) {
                HYConfig.API_HOST = host;
                HYConfig.URL_WEB = host + "/iboard";
                HYConfig.API = host.substring(7);
            } else {
                HYConfig.API_HOST = host;
                HYConfig.URL_WEB = host;
                HYConfig.API = host.substring(7);
            }
        }
    }

    /**
     * Hosts under 6 characters are ignored and leave the current attendance host in place.
     */
    public static void updateAttendanceHost(String host) {
        if (host.length() < 6) {
            return;
        }
        HYConfig.HFJMGLXX_HOST = host;
    }

    public static void updateAttendanceEnable(boolean enable) {
        HYConfig.HFJMGLXX_ATTEN_ENABLE = enable;
    }

}
