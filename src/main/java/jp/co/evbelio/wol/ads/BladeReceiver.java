/*
 * Forwards every broadcast it receives, unchanged, to one InstallReceiver created along with this
 * receiver, and adds no handling of its own.
 */
package jp.co.evbelio.wol.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.appAdForce.android.InstallReceiver;

public class BladeReceiver extends BroadcastReceiver {

	private InstallReceiver installReceiver = new InstallReceiver();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		installReceiver.onReceive(context, intent);
	}

}
