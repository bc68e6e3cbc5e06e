/*
 * Handles two broadcasts. The alarm fired by BladeNotificationService becomes a notification
 * unless push notifications are switched off. Boot completion starts BladeNotificationService so
 * the weekly alarms are set again. Title and message come from intent extras whose keys are the
 * same string resources the service uses when it builds the alarm intent. Below Android O the
 * notification is built here; from O on, the intent, title and message go to NotificationHelper.
 */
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
	 * A missing setting counts as enabled, so notifications show until the user switches them off.
	 */
	private boolean isNotificationEnabled(Context context) {
		// SharedPreferences から通知の設定を取得
		String name = context.getString(R.string.prefs_app_name);
		String key = context.getString(R.string.prefs_option_push_notification_key);
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BladeNotificationService.NOTIFICATION_ACTION)) {
			if (!isNotificationEnabled(context)) {
				return;
			}
			final Intent activityIntent = new Intent(context, BladeActivity.class);
			// Request code 0 with an unchanging activity intent means every notification opens
			// BladeActivity through the same PendingIntent.
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_MUTABLE);

			// From Android O on, NotificationHelper posts the notification.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Trace.log(Log.DEBUG, "BladeNotificationReceiver called Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
				final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
				builder.setContentIntent(contentIntent);
				builder.setTicker(context.getString(R.string.app_name));
				builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setContentTitle(intent.getStringExtra(context.getString(R.string.notification_title)));
				builder.setContentText(intent.getStringExtra(context.getString(R.string.notification_message)));
				builder.setLargeIcon(largeIcon);
				builder.setWhen(System.currentTimeMillis());
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				builder.setAutoCancel(true);

				final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A fixed id of 1 means a new alarm replaces the notification still showing from
				// the previous one instead of adding a second.
				int notificationId = 1; //通知ID
				manager.notify(notificationId, builder.build());
			} else {
				Trace.log(Log.DEBUG, "BladeNotificationReceiver called Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
				NotificationHelper notificationHelper = new NotificationHelper(context);
				notificationHelper.showNotification(intent, intent.getStringExtra(context.getString(R.string.notification_title)), intent.getStringExtra(context.getString(R.string.notification_message)));
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Alarmanager alarms don't survive a reboot, so the service is started again to
			// reschedule them.
			Trace.log(Log.DEBUG, "BladeNotificationReceiver action ===> BOOT_COMPLETED");
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, BladeNotificationService.class); // intentの発行先を固定
			serviceIntent.setAction("BladeNotificationService");
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
			);
			// The service schedules from its onCreate, so starting it is enough to cancel stale
			// entries and rebuild every alarm from preferences.
			context.startService(serviceIntent);
		}
	}
}
