package jp.co.evbelio.wol.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.notification.NotificationHelper;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

/**
 * NotificationのReceiver
 *
 */
public class BladeNotificationReceiver extends BroadcastReceiver {
	/**
	 * Notifications count as enabled until the stored flag is set to false.
	 */
	private boolean isNotificationEnabled(Context context) {
		// SharedPreferences から通知の設定を取得
		String key = context.getString(R.string.prefs_app_name);
		String key2 = context.getString(R.string.prefs_option_push_notification_key);
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return prefs.getBoolean(key2, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BladeNotificationService.NOTIFICATION_ACTION)) {
			if (!isNotificationEnabled(context)) {
				return;
			}
			final Intent i = new Intent(context, BladeActivity.class);
			// Request code 0 and the same target intent make every notification reuse one
			// PendingIntent.
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_MUTABLE);

			// 26 is Android O; from there on NotificationHelper posts the notification.
			if (Build.VERSION.SDK_INT < 26) {
				Trace.log(Log.DEBUG, "BladeNotificationReceiver called Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
				final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setTicker(context.getString(R.string.app_name));
				mBuilder.setSmallIcon(R.drawable.ic_launcher);
				mBuilder.setContentTitle(intent.getStringExtra(context.getString(R.string.notification_title)));
				mBuilder.setContentText(intent.getStringExtra(context.getString(R.string.notification_message)));
				mBuilder.setLargeIcon(largeIcon);
				mBuilder.setWhen(System.currentTimeMillis());
				mBuilder.setDefaults(1);
				mBuilder.setAutoCancel(true);

				final NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A fixed id, so each new notification replaces the previous one on these
				// versions.
				int mNotificationId = 1; //通知ID
				mManager.notify(mNotificationId, mBuilder.build());
			} else {
				Trace.log(Log.DEBUG, "BladeNotificationReceiver called Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
				NotificationHelper notificationHelper = new NotificationHelper(context);
				// Title and message extras use the same resource-string keys the service puts into
				// the alarm intent.
				notificationHelper.showNotification(intent, intent.getStringExtra(context.getString(R.string.notification_title)), intent.getStringExtra(context.getString(R.string.notification_message)));
			}
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			// AlarmManager alarms don't survive a reboot, so the service is started again to
			// reschedule them.
			Intent si;
			Trace.log(Log.DEBUG, "BladeNotificationReceiver action ===> BOOT_COMPLETED");
			si = new Intent();
			si.setClass(context, BladeNotificationService.class); // intentの発行先を固定
			si.setAction("BladeNotificationService");
			si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
			);
			context.startService(si);
		}
	}
}
