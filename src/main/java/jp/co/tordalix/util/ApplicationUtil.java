/*
 * Reads version data from the package manager and checks whether another package is installed.
 * Every lookup catches NameNotFoundException and returns a default instead of throwing.
 */
package jp.co.tordalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * アプリケーションに関するユーティリティーです。
 */
public class ApplicationUtil {

	/**
	 * コンテキストに対応する VersionCode を返します。
	 * 
	 * @param context コンテキスト
	 * @return VersionCode
	 */
	static public int getAppVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		// Integer.MIN_VALUE is returned when the package info cannot be found.
		int versionCode = Integer.MIN_VALUE;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
		}

		return versionCode;
	}

	/**
	 * コンテキストに対応する VersionName を返します。
	 * 
	 * @param context コンテキスト
	 * @return VersionName
	 */
	static public String getAppVersionName(Context context) {
		String version = "";

		SharedPreferences pref = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
		// A trimmed override saved under ver in the debug preferences, which
		// DebugUtils.changeCertifyUrl writes, is taken first.
		version = pref.getString("ver", "").trim();

		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			if (Trace.isDhTest()) {
				version = packageInfo.versionName + ".4DH";
			} else if (version.equals("")) {
				version = packageInfo.versionName;
			}
		} catch (NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * コンテキストに対応するパッケージがインストールされているかどうか確認します。
	 * 
	 * @param context コンテキスト
	 * @param packageName パッケージ
	 * @return true=インストール済み / false=未インストール
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean isInstalled = false;

		try {
			// Only whether this lookup throws matters; the returned info is not used.
			pm.getApplicationInfo(packageName, 0);
			isInstalled = true;
		} catch (NameNotFoundException e) {
		}

		return isInstalled;
	}
}
