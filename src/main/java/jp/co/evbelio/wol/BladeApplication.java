/*
 * At process start, sets the shared Trace tag to "Blade", selects production mode and turns
 * logging off.
 */
package jp.co.evbelio.wol;

import androidx.multidex.MultiDexApplication;

import jp.co.tordalix.util.Trace;

public class BladeApplication extends MultiDexApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Trace.TAG = "Blade";
		Trace.BLADE_SYSTEM_MODE = Trace.BLADE_SYSTEM_PROD;
		Trace.IS_LOGGABLE = false;
	}
}
