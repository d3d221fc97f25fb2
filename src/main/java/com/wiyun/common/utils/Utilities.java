/*
 * Only the removed state counts as absent, so shared, unmounted or read-only storage still returns
 * true.
 */
package com.wiyun.common.utils;

import android.os.Environment;

public class Utilities {

	/**
	 * Whether the device has external storage at all, mounted or not.
	 */
	public static boolean hasExternalStorage() {
		return !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
	}
}
