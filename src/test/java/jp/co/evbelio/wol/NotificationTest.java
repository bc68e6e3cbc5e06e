/*
 * Checks guild battle notices from login to the shown notification. Opening the game stores the
 * schedule and starts BladeNotificationService, which sets the alarms, and a fired alarm shows its
 * message. It also checks that a boot broadcast restarts the service and that a notice keeps the
 * title it is given. Leaving the activity must set alarms and post to the server, and returning
 * must cancel them.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.notification.NotificationHelper;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(AppTestRunner.class)
public class NotificationTest {

	@Test
	public void guildBattleAlarmsShowTheirNoticeAndComeBackOnBoot() throws Exception {
		AppStartTest.openGame();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(0x03, app.getSharedPreferences(app.getString(R.string.prefs_app_name), Context.MODE_PRIVATE)
				.getInt(app.getString(R.string.pref_notice_data_num), 0));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BladeNotificationService.class.getName(), started.getComponent().getClassName());
		// Robolectric records a started service without running it, so the service is built and
		// its start command run by hand with the recorded intent.
		Robolectric.buildService(BladeNotificationService.class, started).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertTrue(Screen.waitFor(() -> alarms.getScheduledAlarms().size() == 3));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The message is read from the alarm's pending intent before firing, to compare with the
		// text of the notification it brings up.
		String message = shadowOf(alarm.operation).getSavedIntent().getStringExtra(app.getString(R.string.notification_message));
		alarms.fireAlarm(alarm);
		// Idling the main looper runs the work the fired alarm queued before the notification list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(message, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue(message.contains("guild battle"));

		// A boot broadcast must start the service again, since Android clears alarms on reboot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BladeNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aNoticeShowsTheTitleItIsGiven() {
		Application app = RuntimeEnvironment.getApplication();
		new NotificationHelper(app).showNotification(new Intent(), "Guild battle", "The battle starts at 21:00.");
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Guild battle", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void noticesAreSetOnLeavingAndCancelledOnReturn() throws Exception {
		BladeActivity activity = AppStartTest.openGame();
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		Instrumentation host = InstrumentationRegistry.getInstrumentation();

		host.callActivityOnUserLeaving(activity);
		host.callActivityOnPause(activity);
		// Pausing after user leaving sets the alarms and sends the schedule with a POST to
		// /en/notice.
		assertTrue(Screen.waitFor(() -> alarms.getScheduledAlarms().size() == 2));
		assertTrue(GameServer.requests().stream().anyMatch(line -> line.startsWith("POST /en/notice")));

		host.callActivityOnResume(activity);
		// Resuming cancels every alarm, leaving none scheduled.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
