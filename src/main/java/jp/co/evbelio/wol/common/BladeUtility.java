/*
 * Static helpers that work out server endpoints, locale and Twitter credentials from the installed
 * package name and the build type reported by Trace, and that apply a stored WebView layer-type
 * preference. getDomain and getInitialiUrl cache their results in static fields on the first call.
 * After that, changes to the build type or to the debug repository preference are not seen while
 * the process lives. Package names map to a code, ja or en, and unknown names fall back to en. The
 * Twitter helpers fall back to the Japanese values instead. For layer types, initLayerTypeSetting
 * seeds the preference, and setLayerTypeSetting or resetLayerTypeSetting later read it.
 */
package jp.co.evbelio.wol.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

public class BladeUtility {

    /**
     * Cached path part of the initial URL; null means it has not been computed yet, and it is
     * filled only by getInitialiUrl.
     */
    private static String mDirectory = null;

	/**
	 * Cached host name; null means it has not been computed yet, and it is filled only by
	 * getDomain.
	 */
	private static String mDomain = null;

	private BladeUtility() {

	}

	public static String getDomain(Context context) {

        // Computed only once. A debug build wins over staging, and staging and production hosts
        // include the package code, for example ja.
        if (mDomain == null) {
            if (!Trace.isDebug()) {
                String packageCode = getPackageCode(context);
                if (Trace.isStaging()) {
                    mDomain = String.format(BladeConsts.DEFAULT_STAGING_DOMAIN, packageCode);
                } else {
                    mDomain = String.format(BladeConsts.DEFAULT_PROP_DOMAIN, packageCode);
                }
            } else {
                mDomain = BladeConsts.DEFAULT_DEBUG_DOMAIN;
            }
        }        
        return mDomain;
	}

	public static String getAdvertisingId(Context context) {
		// If any of the four caught exceptions is thrown, the empty string is returned instead of
		// an ID.
		String advertisingId = "";
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (GooglePlayServicesNotAvailableException e) {
            // do nothing.
        } catch (GooglePlayServicesRepairableException e) {
            // do nothing.
        } catch (IllegalStateException e) {
            // do nothing.
        } catch (IOException e) {
            // do nothing.
        }
		return advertisingId;
	}

	/**
	 * Builds https, then the host, then the cached directory, then /certify. For example, a debug
	 * build whose repo preference is foo gives a directory of /blade_foo/index_local.php, which is
	 * followed by /certify.
	 */
	public static String getInitialiUrl(Context context) {
		if (mDirectory == null) {
	        String packageCode = getPackageCode(context);
	        if (Trace.isDebug()) {
	            if (Trace.isDhTest()) {
	            // DHテスト中は固定でdogfoodingリポジトリに向ける
	            mDirectory = String.format(BladeConsts.DEFAULT_DEBUG_DIRECTORY,
	                    BladeConsts.DEV_REPOSITORY_4_DOGFOODING + "_" + packageCode);
	            } else {
		        // SharedPreferencesの設定があれば、その設定先に向ける
		        String dev_repository = 
		        		context.getSharedPreferences(BladeConsts.SHARED_PREFERENCES_KEY_DEBUG, Context.MODE_PRIVATE)
		        		.getString(BladeConsts.SHARED_PREFERENCES_KEY_REPO, "").trim();
		        // Because the value was trimmed, a repo value made only of whitespace counts as
		        // unset and falls back to the package code.
		        if (dev_repository.equals("")) {
		            // 該当設定がなければ、開発用デフォルトを設定
                    mDirectory = String.format(BladeConsts.DEFAULT_DEBUG_DIRECTORY, packageCode);
		        } else {
		            // SharedPreferencesの設定があれば、その設定先に向ける
                    mDirectory = String.format(BladeConsts.DEFAULT_DEBUG_DIRECTORY, dev_repository);
		        }
	            } 
	        } else {
        	    if (Trace.isStaging()) {
        	        mDirectory = String.format(BladeConsts.DEFAULT_STAGING_DIRECTORY, packageCode);
        	    } else {
	            // プロダクションなので固定
                mDirectory = String.format(BladeConsts.DEFAULT_PROP_DIRECTORY, packageCode);
        	    }
	        }
		}
        // The host comes from getDomain, which has its own cache, so neither part is recomputed on
        // later calls.
        return "https://" + getDomain(context) + mDirectory + "/certify";
	}

	/**
	 * パッケージ名に応じたロケールを取得する。
	 *
	 * @return ロケール。(パッケージごとに固定)
	 */

	public static Locale getLocale(Context context) {
		String packageName = context.getPackageName();
		if (context.getString(R.string.package_name_ja).equals(packageName)) {
			return Locale.JAPAN;
		} else if (context.getString(R.string.package_name_en).equals(
				packageName)) {
			return Locale.US;
		} else if (context.getString(R.string.package_name_dev_ja).equals(
				packageName)) {
			return Locale.JAPAN;
		} else if (context.getString(R.string.package_name_dev_en).equals(
				packageName)) {
			return Locale.US;
		}
		// Any package name not listed above also gets US, the same as the English packages.
		return Locale.US;
	}

	/**
	 * Release and dev packages of the same language share a code, and unrecognised packages get
	 * en.
	 */
	private static String getPackageCode(Context context) {
		String packageName = context.getPackageName();
		if (context.getString(R.string.package_name_ja).equals(packageName)) {
			return BladeConsts.PACKAGE_JP;
		} else if (context.getString(R.string.package_name_en).equals(
				packageName)) {
			return BladeConsts.PACKAGE_EN;
		} else if (context.getString(R.string.package_name_dev_ja).equals(
				packageName)) {
			return BladeConsts.PACKAGE_JP;
		} else if (context.getString(R.string.package_name_dev_en).equals(
				packageName)) {
			return BladeConsts.PACKAGE_EN;
		}
		return BladeConsts.PACKAGE_EN;
	}

	/**
	 * Not cached, so the result is rebuilt on every call. Debug uses plain http and one
	 * placeholder; staging and production use https and put the package code in both the host and
	 * the path.
	 */
	public static String getResouceUrl(Context context) {

		String packageCode = getPackageCode(context);
		if (Trace.isDebug()) {
			return "http://"
					+ String.format(BladeConsts.DEFAULT_DEBUG_RES_DOMAIN,
							packageCode);
		} else {
			if (Trace.isStaging()) {
				return "https://"
						+ String.format(BladeConsts.DEFAULT_STAGING_RES_DOMAIN,
								packageCode, packageCode);
			} else {
				return "https://"
						+ String.format(BladeConsts.DEFAULT_PROP_RES_DOMAIN,
								packageCode, packageCode);
			}
		}
	}

    public static String getISO(Context context) {
        // Returns the same currency code whatever the context is.
        return "JPY";
    }

	public static String getTwitterCallbackURL(Context context) {
		// Only the release package names are checked, so the dev packages and any other package
		// get the Japanese callback.
		String packageName = context.getPackageName();
		if (context.getString(R.string.package_name_ja).equals(packageName)) {
			return BladeConsts.TWITTER_CALLBACK_URL_JP;
		} else if (context.getString(R.string.package_name_en).equals(
				packageName)) {
			return BladeConsts.TWITTER_CALLBACK_URL_EN;
		}
		return BladeConsts.TWITTER_CALLBACK_URL_JP;
	}

	public static String getTwitterConsumerKey(Context context) {
		String packageName = context.getPackageName();
		if (context.getString(R.string.package_name_ja).equals(packageName)) {
			// The native library is asked for index 0 for the Japanese package and 1 for the
			// English one, and every other package gets index 0.
			return BladeGL2JNILib.getConsumeKey(0);
		} else if (context.getString(R.string.package_name_en).equals(
				packageName)) {
			return BladeGL2JNILib.getConsumeKey(1);
		}
		return BladeGL2JNILib.getConsumeKey(0);
	}

	public static String getTwitterConsumerSercret(Context context) {
		String packageName = context.getPackageName();
		if (context.getString(R.string.package_name_ja).equals(packageName)) {
			// Uses the same index choice as getTwitterConsumerKey, so a key and its secret always
			// come from the same index.
			return BladeGL2JNILib.getConsumeSecret(0);
		} else if (context.getString(R.string.package_name_en).equals(
				packageName)) {
			return BladeGL2JNILib.getConsumeSecret(1);
		}
		return BladeGL2JNILib.getConsumeSecret(0);
	}

	/**
	 * WebViewに割り当てられたLayerTypeの設定値が、SharedPreferencesに入っていなければ。SharedPreferenceに追加する。
	 */
	public static void initLayerTypeSetting(Context context) {
	    
	    Log.d("blade", "initLayerTypeSetting");
	    
	    if (context == null) {
	        return;
	    }
	    
	    SharedPreferences prefs = 
	            context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
	    
	    // If the key already exists, the earlier choice is kept; only the first run writes a
	    // value.
	    if (prefs.contains(context.getString(R.string.prefs_option_layer_type_hardware_key))) {
	        // 既に存在していた場合は、何もしない
	        return;
	    }
	    
        boolean option_hardware = false;
        
        // On KitKat and older the value is always false. On newer versions the older
        // hardware-acceleration preference is copied, and it defaults to true if it is absent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // 既存のハードウェアアクセラレーション設定を引き継ぐ
            option_hardware = prefs.getBoolean(context.getString(R.string.prefs_option_hardware_acceleration_key), true);
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.prefs_option_layer_type_hardware_key), option_hardware);
        // commit writes synchronously, so a setLayerTypeSetting call made right after this one
        // sees the new value.
        editor.commit();
	    
	    
	}

	/**
	 * 広告ID取得時LAT(Limit Ad Tracking)設定の取得
	 */
	public static boolean isLAT(Context context) {
        // Returns false if any caught exception occurs, so a failure reads as tracking not
        // limited.
        boolean result = false;
        try {
            result = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (GooglePlayServicesNotAvailableException e) {
            // do nothing.
        } catch (GooglePlayServicesRepairableException e) {
            // do nothing.
        } catch (IllegalStateException e) {
            // do nothing.
        } catch (IOException e) {
            // do nothing.
        }

        return result;
    }

	/**
	 * WebViewのLayerTypeの設定を再度適用する。一度設定をすべて解除してから再設定する。
	 * @param view WebView を指定する。
	 */
	@SuppressLint("NewApi")
	public static void resetLayerTypeSetting(View view, Context context) {
		
	    if (view == null) return;
	    if (context == null) return;
	    
	    // Below Honeycomb nothing is done, because View.setLayerType is not available there.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        return;
	    }
	    
	    // The layer is cleared to none first and the stored choice is applied after it.
	    setLayerTypeNone(view);
	    setLayerTypeSetting(view, context);
	    
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private static void setLayerTypeHardware(View view) {

	    if (view == null) return;
	    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void setLayerTypeNone(View view) {

	    if (view == null) return;
	    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

	}

	/**
	 * WebViewのLayerTypeの設定。
	 * @param view WebView を指定する。
	 */
	@SuppressLint("NewApi")
	public static void setLayerTypeSetting(View view, Context context) {
		
	    if (view == null) return;
	    if (context == null) return;
	    
        SharedPreferences prefs = 
                context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
        // Defaults to false when the key is missing, for example if initLayerTypeSetting never
        // ran, so such a view gets a software layer.
        boolean option_hardware = prefs.getBoolean(context.getString(R.string.prefs_option_layer_type_hardware_key), false);

        if (option_hardware) {
            setLayerTypeHardware(view);
        } else {
            // No SDK check is made here; the hardware and software helpers each skip setLayerType
            // below Honeycomb.
            setLayerTypeSoftware(view);
        }
	    
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private static void setLayerTypeSoftware(View view) {

	    if (view == null) return;

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

	        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	    }
	}

}
