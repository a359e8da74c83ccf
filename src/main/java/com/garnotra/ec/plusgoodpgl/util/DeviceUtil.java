/*
 * Gives the device a stable id: the first call generates a random UUID and saves it under
 * PREF_UUID, and later calls read that value back.
 */
package com.garnotra.ec.plusgoodpgl.util;

import android.content.Context;

import java.util.UUID;

/**
 * Facts about this device.
 */
public class DeviceUtil {

	/** This device's id: a random UUID made on first use and kept in PrefStore. */
	public static synchronized String getUuid(Context context) {
		PrefStore prefStore = new PrefStore(context);
		String uuid = prefStore.getString("PREF_UUID", "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			prefStore.putString("PREF_UUID", uuid);
		}
		return uuid;
	}
}
