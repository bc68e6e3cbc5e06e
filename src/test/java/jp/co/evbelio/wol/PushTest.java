/*
 * Checks push messages from FCM and from GCM by building the two services with Robolectric and
 * running their start command. The notification manager's shadow records what they post. FCM's
 * path is direct and depends on the push preference that the options screen writes. GCM's path
 * goes from a broadcast, through the receiver that starts GCMIntentService, to running that
 * service. A message with the "dialog" ticker starts NotificationActivity instead of posting a
 * notification, and its OK button leads to BladeActivity.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.activities.NotificationActivity;
import jp.co.evbelio.wol.fcm.FCMMessagingService;
import jp.co.evbelio.wol.gcm.GCMIntentService;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(AppTestRunner.class)
public class PushTest {

	/**
	 * Created per test instance, so notifications and started intents are read from the same
	 * application that the services run in.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	@Test
	public void fcmMessageShowsWhenPushIsOnAndNothingWhenOff() {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "New quests are open!");
		// startCommand(0, 1) calls onStartCommand with no flags and start id 1, as the system
		// would for a first start.
		Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
		assertEquals("New quests are open!", text(notifications.getAllNotifications().get(0)));

		// Clearing the first notification makes the count of zero below depend only on the second
		// message.
		app.getSystemService(NotificationManager.class).cancelAll();
		// commit writes synchronously, so the service built next already reads the push setting as
		// off.
		app.getSharedPreferences(app.getString(R.string.prefs_app_name), Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.prefs_option_push_notification_key), false).commit();
		Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
		assertEquals(0, notifications.size());
	}

	@Test
	public void gcmMessageShowsANotificationOrTheDialogThatOpensTheGame() throws Exception {
		gcmDelivers(new Intent().putExtra("message", "Maintenance is over."));
		// The notification may come from background work, so the test polls instead of checking
		// once.
		assertTrue(Screen.waitFor(() -> notifications.size() == 1));
		assertEquals("Maintenance is over.", text(notifications.getAllNotifications().get(0)));

		gcmDelivers(new Intent().putExtra("message", "A new guild event!").putExtra("ticker", "dialog"));
		// peek leaves the intent queued, so the next line can still take it to build the activity.
		assertTrue(Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(Screen.dialogText().contains("A new guild event!"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK button posted: finishing this activity and starting the
		// game.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(BladeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		gcmDelivers(new Intent().putExtra("message", "Double rewards today!").putExtra("ticker", "dialog"));
		assertTrue(Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		// The dialog activity gets the text in its "msg" extra.
		assertEquals("Double rewards today!", shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
	}

	/** Plays GCM's part: the message is broadcast to the app, and the service its receiver starts runs. */
	private void gcmDelivers(Intent message) {
		// The RECEIVE action and the app's package address the broadcast to the app's own GCM
		// receiver.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		// Broadcasts are delivered on the main looper, so idling lets the receiver run and start
		// its service.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService takes the intent that the receiver started. The service is then
		// run by hand, because Robolectric does not run started services itself.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private static String text(Notification notification) {
		// String.valueOf turns missing text into "null", so a failed check shows a clear value
		// instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
