/*
 * Pushes card reads onto a Redis list through one shared Jedis connection owned by a singleton.
 * setValue connects on demand, skips a card already seen on this device in the last five seconds
 * by checking a short-lived key, and otherwise pushes a fixed-format queue item. setValuesViaMap
 * adds an in-memory one-minute gate per card and posts only while HYConfig.isAttendanceWebview is
 * true. The Runnable factories wrap either path to run on another thread, and release drops the
 * connection so the next write reconnects.
 */
package com.seltevo.cotf.icampus.HYNetManager;

import android.util.Log;

import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYStringUtil;
import com.seltevo.cotf.icampus.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * REDIS manager
 */
@SuppressWarnings("ALL")
public class HYRedisManager {
    private static final String TAG = HYRedisManager.class.getSimpleName();

    /**
     * Holder idiom: the instance is built when HYRedisHolder is first initialised, which the JVM
     * does once.
     */
    public static HYRedisManager getInstance() {
        return HYRedisHolder.instance;
    }

    /**
     * Set by connect and cleared by release. setValue reconnects whenever it is false.
     */
    public boolean isConnected = false;

    /**
     * Closes only when marked connected, then clears the flag so the next setValue calls connect
     * again.
     */
    public void release() {
        if (isConnected) {
            close();
        }
        isConnected = false;
    }

    /**
     * The single connection. null means it was never opened, was closed, or was dropped after a
     * failure.
     */
    private Jedis jedis;

    /**
     * Reuses an existing jedis. A failed auth, a failed select or an exception closes and nulls it,
     * so the next call tries again. isConnected ends true only after both auth and select return OK.
     */
    public void connect() {
        Log.d(TAG, "redis---开始连接----");

        String result = "";
        if (jedis == null) {
            try {
                jedis = new Jedis(HYConfig.API, HYConfig.redisPort);
                result = jedis.auth("YOUR_REDIS_PASSWORD");
                Log.d(TAG, "redis---auth result  ----" + result);
                if (result.equals("OK")) {
                    isConnected = true;
                    // Switches to database index HYConfig.attendanceSilentRedisSelect. isConnected
                    // is already true after auth and is only confirmed or reverted here.
                    String selResult = jedis.select(HYConfig.attendanceSilentRedisSelect);
                    Log.d(TAG, "redis--- select-----" + selResult);
                    if (selResult.equals("OK")) {
                        isConnected = true;
                    } else {
                        isConnected = false;
                        close();
                        jedis = null;
                        Log.d(TAG, "redis--- selResult-连接异常----" + selResult);
                    }
                } else {
                    isConnected = false;
                    Log.d(TAG, "redis----连接异常, connect ----" + result);
                    close();
                    jedis = null;
                }
            } catch (Exception e) {
                Log.d(TAG, "redis----连接异常---exception-" + e.getMessage());
                isConnected = false;
                close();
                jedis = null;
            }
        } else {
            Log.d(TAG, "已经连接");
        }
        Log.d(TAG, result);
    }

    /**
     * Closes the socket only when Jedis reports it connected, but nulls the field either way. An
     * exception from close is swallowed before the null assignment runs, so in that case jedis
     * stays set.
     */
    public void close() {
        if (jedis == null) return;
        try {
            if (jedis.isConnected()) {
                jedis.close();
            }
            jedis = null;
        } catch (Exception e) {
        }
    }

    // 单个卡号
    public void setValue(String key, String value) {
        // Connects lazily. If connecting fails, jedis is null and the card is dropped without any
        // error.
        if (!isConnected) {
            connect();
        }
        if (jedis == null) return;
        String time = TimeUtil.helpHandleCurrentTime("yyyyMMddHHmmss");
        // Dedup key: the int deviceId concatenated with the card number, so device 7 and card 1234
        // give "71234".
        String itemSet = HYConfig.deviceId + key;
        // Queue item: the device id and the card number, each passed through HYStringUtil's
        // zero-padding helpers at width 18, followed by the 14-digit yyyyMMddHHmmss time.
        String itemQueue = HYStringUtil.addZeroForInt(18, HYConfig.deviceId) + HYStringUtil.addZeroForString(18, key) + time;

        String result = jedis.get(itemSet);
        Log.d("app", "redis ==> putData ==> result = " + result + " itemQueue = " + itemQueue+ " cardNo " + key);
        // The key is absent, so it is stored with NX (only if absent) and EX 5 (expires after five
        // seconds), then the item is pushed onto rfid3-queue. A repeat read of the same card on
        // the same device within those five seconds finds the key and is skipped.
        if (result == null) {
            jedis.set(itemSet, time, "NX", "EX", 5);
            jedis.lpush("rfid3-queue", itemQueue);
        } else {
            Log.d(TAG, "redis----已存在数据----key:" + itemSet + ",value:" + result);
        }
    }

    // 多个卡号
    public void setValuesViaMap(Map<String, Integer> map) {
        // A deviceId of 0 stops the whole batch before any card is examined.
        if (HYConfig.deviceId == 0) return;

        Set<String> keySet = map.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);

        Log.d("app", "redis ==> postData ==>setValuesViaMap  keyArray.length " + keyArray.length);
        for (int i = 0; i < keyArray.length; i++) {
            String key = keyArray[i];
            Integer value = map.get(key);
            Log.d("app", "redis ==> postData ==>setValuesViaMap  cardNo " + key);
            // Cards are posted only while the attendance webview flag is on. Otherwise the
            // per-card history is cleared, once per map entry.
            if (HYConfig.isAttendanceWebview) {
                if (cardRecord.containsKey(key)) {
                    Log.d("app", "redis ==> postData ==> 读取卡号 , map中已存在 cardNo " + key);
                    long oldTime = cardRecord.get(key).longValue();
                    long currentTime = System.currentTimeMillis();
                    Log.d("app", "redis ==> postData ==> 读取卡号 , map中已存在 cardNo " + key + "  oldTime = " + oldTime + "  currentTime = " + currentTime);
                    // Resend gate: a card already recorded is posted again only after more than
                    // 60,000 ms. For example, with the card recorded at t=0, a read at 60,000 ms
                    // is skipped and a read at 60,001 ms is posted and becomes the new time.
                    if (currentTime - oldTime > 60 * 1000) {
                        Log.d("app", "redis ==> postData ==>success 读取卡号 , map中已存在并且时间大于一分钟 cardNo " + key);
                        cardRecord.put(key, currentTime);
                        setValue(key, "" + value);
                    }
                } else {
                    Log.d("app", "redis ==> postData ==>success 读取卡号 , map中不存在 cardNo " + key);
                    // First sighting: record the current time and post. setValue's five-second key
                    // then acts as a second, shorter filter.
                    cardRecord.put(key, System.currentTimeMillis());
                    setValue(key, "" + value);
                }
            } else {
                cardRecord.clear();
            }
        }
    }

    // 返回设置redis值的任务，供线程执行
    public Runnable setValueViaThread(final String key, final String value) {
        // setValue runs when run() is called, not when the Runnable is built. key and value are
        // captured as final locals.
        return new Runnable() {
            public void run() {
                setValue(key, value);
            }
        };
    }

    /**
     * Same pattern for a whole map. The map reference is captured, so changes made to it before
     * run() executes are seen.
     */
    public Runnable setValuesViaThread(final Map<String, Integer> map) {
        return new Runnable() {
            public void run() {
                setValuesViaMap(map);
            }
        };
    }

    public static class HYRedisHolder {
        private static HYRedisManager instance = new HYRedisManager();
    }

    /**
     * Maps each card number to the time it was last posted, in milliseconds. It lives only in
     * memory for the singleton's lifetime.
     */
    private Map<String, Long> cardRecord = new HashMap<>();
}
