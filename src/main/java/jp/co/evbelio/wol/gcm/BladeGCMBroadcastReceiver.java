/*
 * Supplies the GCM library's broadcast receiver with the name of the intent service it starts for
 * incoming messages, read from a string resource.
 */
package jp.co.evbelio.wol.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import jp.co.evbelio.wol.resource.R;

/**
 * GCM Receiver
 *
 */
public class BladeGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getString(R.string.broadcast_receiver);
	}
}
