/*
 * Handles push messages delivered through the GCM base service and shows each one to the user
 * unless the push-notification preference is off. onMessage checks the preference, then picks a
 * path from the ticker extra: a dialog activity launched at once, or a status bar notification.
 * Before Android O the notification is built here; from O on it is built by NotificationHelper.
 * Registration, unregistration and errors are only logged.
 */
package jp.co.evbelio.wol.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.activities.NotificationActivity;
import jp.co.evbelio.wol.notification.NotificationHelper;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

/**
 * GCM（Google Cloud Messaging）受信サービス
 */
public class GCMIntentService extends GCMBaseIntentService {

	/* GCMのSenderID */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
		// The base service is given the sender id it registers with.
		super(SENDER_ID);
	}

	/**
	 * 通知が有効か確認します
	 *
	 * @return 通知が有効の場合はtrue、無効の場合はfalse
	 */
	private boolean isNotificationEnabled(Context context) {
		String preference = context.getString(R.string.prefs_app_name);
		String key = context.getString(R.string.prefs_option_push_notification_key);
		SharedPreferences sharedPreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
		// A missing key counts as enabled, so pushes show until the user turns the option off.
		return sharedPreferences.getBoolean(key, true);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w("onError: ", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (!isNotificationEnabled(context)) {
			return;
		}

		String title = context.getString(R.string.app_name);
		String msg = intent.getStringExtra("message");
		String mode = intent.getStringExtra("ticker");

		// The "ticker" extra picks the display. Exactly "dialog" opens NotificationActivity at
		// once, and null or any other value posts a status bar notification.
		if ((mode != null) && (mode.equals("dialog"))) {
			/* ダイアログ表示 */
			Intent notificationIntent = new Intent(context, NotificationActivity.class);
			notificationIntent.putExtra("msg", msg);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent for this
			// activity and replaces its extras, so the newest message text is the one shown.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			try {
				// Sending fires the launch now instead of waiting for a tap; a cancelled intent is
				// only logged.
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				Trace.log(Log.ERROR, "Notification canceled", e);
			}

		} else {
			/* ステータスバー通知表示 */
			Intent launchIntent = new Intent(context, BladeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

			// A fixed id means each new status bar notification replaces the one before instead of
			// stacking.
			int NOTIFY_ID = 1;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Trace.log(Log.DEBUG, "GCMIntentService called Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
				Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				@SuppressWarnings("deprecation")
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
				builder.setContentIntent(pendingIntent);
				// The ticker text is the mode string itself, which may be null on this path.
				builder.setTicker(mode);
				builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setContentTitle(title);
				builder.setContentText(msg);
				builder.setLargeIcon(largeIcon);
				builder.setWhen(System.currentTimeMillis());
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				// Tapping opens BladeActivity and removes the notification.
				builder.setAutoCancel(true);
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(NOTIFY_ID, builder.build());

			} else {
				Trace.log(Log.DEBUG, "GCMIntentService called Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
				NotificationHelper notificationHelper = new NotificationHelper(context);
				// The whole intent is passed on along with the title and message.
				notificationHelper.showNotification(intent, title, msg);
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The registration id is logged but not stored or sent anywhere in this class.
		Log.w("onRegistered: ", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w("onUnregistratered: ", registrationId);
	}

}
