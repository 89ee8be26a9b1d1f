/*
 * Reads the telephony device id; any exception, such as a missing service or permission, is
 * swallowed and the initial value is returned.
 */
package cn.valrara.tangbang.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Utils of Device
 */
public final class DeviceUtils {

	/**
	 * Get device id.
	 */
	public static String getDeviceId2(Context context) {
		
		String deviceId = "";
		try{
			
			final TelephonyManager telephone = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephone.getDeviceId();
			
		} catch (Exception e) {
			
		}
		
		return deviceId;
	}
	
}
