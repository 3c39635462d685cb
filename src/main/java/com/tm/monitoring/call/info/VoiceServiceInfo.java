/*
 * Reads the voice network type from the telephony service and returns it as a decimal string.
 */
package com.tm.monitoring.call.info;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads what the phone tells about its own voice service.
 */
public class VoiceServiceInfo
{
	/**
	 * The network type that carries voice calls (a 2G/3G type while data is on LTE means the call
	 * falls back to circuit switching), null when it cannot be read.
	 */
	public static String getVoiceFallback(Context context)
	{
		// getVoiceNetworkType throws without phone-state permission. A denied read returns null,
		// just like a missing service, instead of propagating.
		try
		{
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager != null ? String.valueOf(telephonyManager.getVoiceNetworkType()) : null;
		}
		catch (SecurityException e)
		{
			// without READ_PHONE_STATE
			return null;
		}
	}
}
