package com.seltevo.cotf.icampus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Stable per-device id: the name-based (version 3) UUID of the device's ANDROID_ID, kept in
 * SharedPreferences so later reads return the same value.
 */
public class DeviceUuid {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private UUID uuid;

    public DeviceUuid(Context context) {
        synchronized (DeviceUuid.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Without an ANDROID_ID a random id is stored once and reused from then on.
                if (!TextUtils.isEmpty(androidId)) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
                } else {
                    uuid = UUID.randomUUID();
                }
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }

    public String getDeviceUuidString() {
        return uuid.toString();
    }
}
