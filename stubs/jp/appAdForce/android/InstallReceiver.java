/*
 * Stand-in for the F.O.X SDK's install referrer receiver: no ad network on this machine to report
 * the install to. It keeps the "referrer" extra of the broadcast in its own preferences
 * ("appAdForce", key "referrer").
 */
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("appAdForce", Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).apply();
    }
}
