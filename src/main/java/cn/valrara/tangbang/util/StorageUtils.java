package cn.valrara.tangbang.util;

import android.os.Environment;

public class StorageUtils {
	
	/**
	 * True only for the exact MEDIA_MOUNTED state, so a read-only mount returns false.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
