/*
 * Resolves the id once in the constructor, so a later instance reads back the stored value.
 */
package com.obdavex.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Makes the device id once, from the Android ID where there is one, else a random UUID, and keeps
 * it in SharedPreferences so that it stays the same across starts.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "fydata_device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final String deviceUUID;

	public DeviceUuidFactory(Context context) {
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			String androidId = DeviceInfo.getAndroidID(context);
			if (androidId != null && androidId.length() > 0) {
				// nameUUIDFromBytes is deterministic, so the same Android ID gives the same UUID
				// even after the preferences are cleared; only the random fallback changes then.
				id = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
			} else {
				id = UUID.randomUUID().toString();
			}
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		deviceUUID = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}
}
