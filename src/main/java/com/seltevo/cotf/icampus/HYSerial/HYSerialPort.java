/*
 * Receives card reads from a serial device, reassembles and parses them into per-card counts, and
 * uploads those counts to Redis every five seconds. openSerialPort queues a task on the shared
 * thread pool that opens the port and installs a listener; the listener joins chunks into frames
 * and hands them to parseData, which fills tongji, brand and distanceInfo and notifies the
 * callback. The same call starts a polling loop that sends or clears tongji. release closes Redis
 * and the port, clears the flags that stop the loop, and drops the singleton so getInstance builds
 * a fresh one.
 */
package com.seltevo.cotf.icampus.HYSerial;

import android.os.Handler;
import android.util.Log;

import com.seltevo.cotf.icampus.HYNetManager.HYRedisManager;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class HYSerialPort {
    private final static String TAG = HYSerialPort.class.getSimpleName();

    /**
     * Static, so every instance opens this same device and speed; openSerialPortRunnable reads
     * them when the port is opened.
     */
    public static String deviceSerialPath = "/dev/ttyS1";
    public static  Integer baudRate = 115200;

    public boolean deviceOpened = false;
    public boolean isStartUploadData = false;
    private SerialPortManager mSerialPortManager;

    public Handler spHandler;

    File deviceFile = null;

    private OnSerialPortCallBack onSerialPortCallBack;

    // Counted by the serial reader thread while the upload thread sends or clears it.
    private  Map<String, Integer> tongji = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Filled by parseData, keyed by card number, and read by getStringFromMap for logging; unlike
     * tongji these maps are plain HashMaps.
     */
    private  Map<String, Integer> distanceInfo = new HashMap<String, Integer>();
    private  Map<String, String> brand = new HashMap<String, String>();

    /**
     * The holder creates an instance eagerly; the null check only matters after
     * HYSerialPortHolder.release has cleared it.
     */
    public static HYSerialPort getInstance() {
        if (HYSerialPortHolder.instance == null) HYSerialPortHolder.instance = new HYSerialPort();
        return HYSerialPortHolder.instance;
    }

    public static class HYSerialPortHolder {
        private static HYSerialPort instance = new HYSerialPort();

        public static void release() {
            instance = null;
        }
    }

    /**
     * Redis is released only if the upload loop was started. Clearing isStartUploadData stops that
     * loop, but only once its current five-second sleep ends.
     */
    public synchronized void release() {
        if (isStartUploadData) {
            HYRedisManager.getInstance().release();
        }
        if (mSerialPortManager != null) {
            mSerialPortManager.closeSerialPort();
            mSerialPortManager = null;
        }
        // After this, getInstance() makes a new instance.
        HYSerialPortHolder.release();
        deviceOpened = false;
        isStartUploadData = false;
    }


    public void startUpload() {
        isStartUploadData = true;
        HYThreadPoolManager.getInstance().execRunnable(startUploadRunnable());
    }

    /**
     * Each pass sleeps five seconds, then uploads or reconnects; the loop runs until
     * isStartUploadData is false and holds one pool thread the whole time.
     */
    public Runnable startUploadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                while (isStartUploadData) {
                    try {
                        // 睡五秒，执行一次
                        Thread.sleep(5000);

                        if (HYRedisManager.getInstance().isConnected) {
                            Log.d(TAG + "-upload", "-----------------------------------五秒执行--已连接");
                            // In attendance mode the accumulated counts are sent; otherwise they
                            // are discarded every cycle.
                            if (HYConfig.isAttendanceWebview) {
                                HYRedisManager.getInstance().setValuesViaMap(tongji);
                            } else {
                                tongji.clear();
                            }
                        } else {
                            Log.d(TAG + "-upload", "-----------------------------------五秒执行--连接异常-else");
                            HYRedisManager.getInstance().connect();
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG + "-upload", "-----------------------------------五秒执行--连接异常  :" + e.getMessage().toString());
                        e.printStackTrace();
                        HYRedisManager.getInstance().release();
                    } catch(JedisConnectionException e){
                        e.printStackTrace();
                        HYRedisManager.getInstance().release();
                    } catch (Exception e){
                        e.printStackTrace();
                        HYRedisManager.getInstance().release();
                    }
                }
                if (!isStartUploadData) {
                    Log.d(TAG + "-upload", "-----------------------------------五秒执行--结束线程");
                }
            }
        };
    }

    /**
     * The File is built once from deviceSerialPath; changing the path later has no effect on this
     * instance.
     */
    private File getSerialDeviceFile() {
        if (deviceFile == null) {
            deviceFile = new File(deviceSerialPath);
        }
        return deviceFile;
    }

    /**
     * Synchronized with the open task and with release, so only one open can be queued per
     * instance.
     */
    public synchronized boolean openSerialPort() {
        if (deviceOpened) {
            return deviceOpened;
        }

        if (mSerialPortManager == null) {
            //串口工具类实例化
            mSerialPortManager = new SerialPortManager();
        }

        if (deviceFile == null) {
            getSerialDeviceFile();
        }

        HYThreadPoolManager.getInstance().execRunnable(openSerialPortRunnable());
        // This is set as soon as the open task is queued, before the port is actually open. Later
        // calls return true right away, and startUpload runs only on the first call. The open task
        // waits for this method to end; if the device does not open, it releases this instance, so
        // deviceOpened is false again and the next call opens a new one.
        deviceOpened = true;

        startUpload();

        return deviceOpened;
    }

    public void test() {
        tongji.put("", 12);
        brand.put("", "123");
        distanceInfo.put("", Integer.parseInt("50", 16));
        tongji.put("", 14);
        brand.put("", "1234");
        distanceInfo.put("", Integer.parseInt("51", 16));
        HYThreadPoolManager.getInstance().execRunnable(HYRedisManager.getInstance().setValuesViaThread(tongji));
    }


    /**
     * Runs on a pool thread and locks the instance, so it cannot start until openSerialPort has
     * returned and set deviceOpened.
     */
    public Runnable openSerialPortRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (HYSerialPort.this) {
                    // release() ran before this task: nothing is opened.
                    if (!deviceOpened) {
                        return;
                    }
                    // A new manager always replaces the one created in openSerialPort before the
                    // listener is attached and the port opened.
                    mSerialPortManager = new SerialPortManager();
                    boolean opened = mSerialPortManager
                            .setOnSerialPortDataListener(new OnSerialPortDataListener() {

                                @Override
                                public void onDataReceived(byte[] bytes) {
                                    Log.d("app", "长度：" + bytes.length);
                                    String hexData = bytesToHexString(bytes);
                                    Log.d(TAG,"接收数据：" + hexData);

                                    if (hexData.startsWith("5A") && hexData.endsWith("CA")) {
                                        receiveDataString = hexData;
                                        //接收完整数据
                                        parseData(receiveDataString);
                                    } else if (hexData.startsWith("5A")){
                                        //接收开头数据
                                        receiveDataStringBuilder.delete(0, receiveDataStringBuilder.length());
                                        receiveDataString = "";
                                        receiveDataStringBuilder.append(hexData);
                                    } else if (hexData.endsWith("CA")) {
                                        //接收结尾数据
                                        receiveDataStringBuilder.append(hexData);
                                        receiveDataString = receiveDataStringBuilder.toString();
                                        //接收完整数据
                                        parseData(receiveDataString);
                                    } else {
                                        receiveDataStringBuilder.append(hexData);
                                    }
                                }

                                @Override
                                public void onDataSent(byte[] bytes) {
                                    Log.i(TAG, "onDataSent [ byte[] ]: " + Arrays.toString(bytes));
                                    Log.i(TAG, "onDataSent [ String ]: " + new String(bytes));
                                }
                            })
                            .openSerialPort(getSerialDeviceFile(), baudRate);
                    // release clears the singleton and deviceOpened, so a later openSerialPort
                    // call on a new instance tries again.
                    if (!opened) {
                        release();
                    }
                }
            }
        };
    }

    /**
     * Hold the partial frame between listener calls; only the data listener updates them.
     */
    public String receiveDataString = "";

    public StringBuilder receiveDataStringBuilder = new StringBuilder();

    /**
     * Masking with 0xFF turns a negative byte into 0–255 and single digits get a leading zero, so
     * {0x05, (byte)0xAB} gives "05AB".
     */
    public final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Builds one log line per card in the given map, joining its count with the brand and distance
     * recorded for the same key.
     */
    public final String getStringFromMap(Map<String, Integer> map) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> set = map.keySet();
        Object[] arr = set.toArray();
        for (int i = 0; i < arr.length; i++) {
            String key = (String) arr[i];
            Integer value = map.get(key);
            Integer dist = distanceInfo.get(key);
            String cardBrand = brand.get(key);
            stringBuilder.append("生产信息：" + cardBrand + "，卡号：" + key + "，检测统计次数：" + value + "，距离（【" + Integer.parseInt("2C",16) + "-" + Integer.parseInt("90",16)+ "】越小越近）：" + dist + "\n");
        }
       return stringBuilder.toString();
    }

    public interface OnSerialPortCallBack {
        /**
         * checkTotalNum is the per-card count computed in parseData.
         */
        void onSerialPortCardInfo(String card, String brand, int dis, long checkTotalNum);
    }

    /**
     * Frames starting "5A20" carry card records; "5ABB" frames and anything else are only logged.
     */
    public void parseData(String data) {
        if (data.startsWith("5ABB")) {
            Log.d(TAG, "心跳包");
        } else if (data.startsWith("5A20")) {
            try {
                // Eight header characters plus four trailing ones make 12, and each record is 18
                // hex characters, so a two-record frame is 48 characters: (48 - 12) % 18 == 0.
                if ((data.length() - 12) % 18 != 0) {
                    Log.d(TAG, "数据丢失：" + data);
                    return;
                }
                // The length field counts bytes, nine per record; a field of "0012" is 18, giving
                // two records.
                Integer length = Integer.parseInt(data.substring(4, 8), 16);
                Integer num = length / 9;
                // Drops the eight header characters and the last four, leaving only the records.
                String cardString = data.substring(8, data.length() - 4);

                Log.d(TAG, "  parse data ==> cardString = " + cardString + " num =  " + num + " data = " + data);

                for (int i = 0; i < num; i++) {
                    // Each record splits into six characters of brand, ten of card number and two
                    // of distance.
                    String cardInfo = cardString.substring(i * 18, (i+1)*18);
                    String brandNo = cardInfo.substring(0,6);
                    String cardNo = cardInfo.substring(6,16);
                    String distance = cardInfo.substring(16,18);

                    int dis = Integer.parseInt(distance,16);

                    Log.d(TAG, "  parse data ==> card detail = cardInfo = " + cardInfo + " brandNo =  " + brandNo + " cardNo = " + cardNo + " distance = " + distance + " dis = " + dis);

                    Integer count;
                    //检测次数统计
                    Log.d(TAG, "  redis ==> parse data  1 ==> HYConfig.isAttendanceWebview = " + HYConfig.isAttendanceWebview);
                    if (tongji.get(cardNo) == null) {
                        count = 0;
                    } else {
                        count = tongji.get(cardNo);
                    }
                    Log.d(TAG, "  redis ==> parse data  2 ==> HYConfig.isAttendanceWebview = " + HYConfig.isAttendanceWebview);
                    count++;
                    // Counts are stored only in attendance mode; otherwise tongji never holds the
                    // card, so the callback always receives a count of 1.
                    if (HYConfig.isAttendanceWebview) {
                        tongji.put(cardNo, count);
                    }
                    brand.put(cardNo, brandNo);
                    distanceInfo.put(cardNo, Integer.parseInt(distance, 16));
                    if (onSerialPortCallBack != null) {
                        onSerialPortCallBack.onSerialPortCardInfo(cardNo, brandNo, dis, count);
                    }
                }
                Log.d(TAG,getStringFromMap(tongji));
            } catch (Exception e) {
                Log.d(TAG, "Exception:"+e.getMessage().toString());
            }
        } else {
            //其他信息
            Log.d(TAG, "其他信息");
        }
    }


    /**
     * Called on the serial reader thread for every parsed card; pass null to stop notifications.
     */
    public void setOnSerialPortCallBack(OnSerialPortCallBack onSerialPortCallBack) {
        this.onSerialPortCallBack = onSerialPortCallBack;
    }
}
