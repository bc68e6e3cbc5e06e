package jp.co.tordalix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 端末に関するユーティリティーです。
 */
public class DeviceUtil {

	/**
	 * 端末の IMEI を返します。READ_PHONE_STATE 権限が必要です。
	 * 
	 * @param context コンテキスト
	 * @return IMEI
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getImei(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	/**
	 * Wi-Fi の MAC アドレスを返します。
	 * 
	 * @param context コンテキスト
	 * @return MAC アドレス
	 */
	@SuppressLint("HardwareIds")
	public static String getMacAddress(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo().getMacAddress();
	}

	/**
	 * 端末の ANDROID_ID を返します。
	 * 
	 * @param context コンテキスト
	 * @return ANDROID_ID
	 */
	@SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
