/*
 * Checks login and the game page that follows, against the fake GameServer: a login through the
 * server's redirect, each failure answer with the dialog it shows, the page's loading screen,
 * timeout and error dialogs, mail links, and a cookie with no value. Tests switch the server with
 * setMode or stop it. They restore the normal, running server in finally blocks, so a failed
 * assertion can't leave the next test facing a changed server. AppStartTest opens the title or
 * game screen, and Screen waits and reads dialogs.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LoginTest {

	/**
	 * Base URL of the game's pages; the expected URLs below are built on it.
	 */
	private static final String SERVER = "https://app.en.gameserver.example/en/";

	/** Clicks a button of the dialog shown last. */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Screen.waitSeconds(0);
	}

	@Test
	public void logsInThroughTheRedirectToTheGamePage() throws Exception {
		// Requests logged so far, so that only the requests this login makes are checked below.
		int seen = GameServer.requests().size();
		GameServer.setMode("redirect");
		BladeActivity activity;
		try {
			activity = AppStartTest.openGame();
		} finally {
			GameServer.setMode("normal");
		}
		String requests = GameServer.requests().subList(seen, GameServer.requests().size()).toString();
		// Passing the requests as the message shows them all if the POST to the redirect's certify
		// or the GET of resources is missing.
		assertTrue(requests, requests.contains("POST /en/redirect/certify?") && requests.contains("GET /en/resources"));

		assertEquals(SERVER + "game/home", ResourceManager.getInstance().getUrl("url_home"));
		// game1 (tue 12:00) and game2 (thu 12:00) share a slot, game3 (sat 3:30) takes the second.
		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
		// The schedule read at login fills the notice slots, and the count key is expected to hold
		// 0x03.
		assertEquals(0x03, prefs.getInt(activity.getString(R.string.pref_notice_data_num), 0));
		SharedPreferences first = activity.getSharedPreferences(activity.getString(R.string.pref_notification_data1), Context.MODE_PRIVATE);
		// Both games share the first slot, so its weekly value ORs their two bits: 0x04 | 0x10 =
		// 0x14.
		assertEquals(0x04 | 0x10, first.getInt(activity.getString(R.string.pref_notice_weekly_key), 0));
		SharedPreferences second = activity.getSharedPreferences(activity.getString(R.string.pref_notification_data2), Context.MODE_PRIVATE);
		assertEquals("The weekend guild battle has begun!", second.getString(activity.getString(R.string.pref_notice_message_key), null));

		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(BladeNotificationService.class.getName(), service.getComponent().getClassName());
		WebView game = activity.findViewById(R.id.game_browser);
		// The game page is loaded as HTML whose script sends the browser on to game/top.
		assertTrue(shadowOf(game).getLastLoadDataWithBaseURL().data.contains("window.location = '" + SERVER + "game/top'"));
		assertEquals(View.VISIBLE, game.getVisibility());
	}

	@Test
	public void failedLoginsShowTheirDialogs() throws Exception {
		// mode, message, page its button opens; "stopped": the server is down, after a login that
		// got the server's clock, which must not be taken for this one's.
		Object[][] answers = {
				{"update", R.string.initialize_error_require_update, "market://details?id=jp.co.evbelio.wol.en"},
				{"maintenance", R.string.error_maintenance, SERVER + "maintenance"},
				{"block", R.string.initialize_error_device_block, null},
				{"clock", R.string.initialize_error_time, null},
				{"stopped", R.string.initialize_error_connection_code, null},
		};
		try {
			for (Object[] answer : answers) {
				if (answer[0].equals("stopped")) {
					GameServer.stop();
				} else {
					GameServer.setMode((String) answer[0]);
				}
				// Each round opens the title again and touches the movie to start the login that
				// gets this round's answer.
				BladeActivity activity = AppStartTest.openTitle();
				Screen.touch(activity.findViewById(R.id.movie_view));
				assertTrue((String) answer[0], Screen.waitFor(() -> Screen.dialogText() != null));
				// Messages are formatted with 52000 as their argument; one with no placeholder
				// ignores it, as String.format does with extra arguments.
				String message = activity.getString((Integer) answer[1], 52000);
				assertTrue(Screen.dialogText(), Screen.dialogText().contains(message));

				click(DialogInterface.BUTTON_POSITIVE);
				// The positive button closes the app in every case, and only update and
				// maintenance also open a page.
				assertTrue(activity.isFinishing());
				Intent page = shadowOf(activity).getNextStartedActivity();
				assertEquals(answer[2], page == null ? null : page.getDataString());
			}
		} finally {
			GameServer.setMode("normal");
			// Restarts the server stopped in the last round, so later tests find it running.
			GameServer.start();
		}
	}

	@Test
	public void gamePageShowsLoadingErrorsAndMail() throws Exception {
		BladeActivity activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		WebViewClient client = shadowOf(game).getWebViewClient();
		activity.changeMenu(false);
		Screen.waitSeconds(1);

		String quest = SERVER + "game/quest?tip2&TIPS";
		// With this URL the loading view must be shown and animated and must carry the guild
		// battle tip, while the main menu stays shown.
		client.onPageStarted(game, quest, null);
		Screen.waitSeconds(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
		assertTrue(((AnimationDrawable) activity.findViewById(R.id.loading_image).getBackground()).isRunning());
		TextView tip = activity.findViewById(R.id.tips_text);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("Guild battles open several times a week. Check the schedule!", tip.getText().toString());
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainmenu).isHidden());

		// The page never finishes: after three minutes the timeout dialog.
		Screen.waitSeconds(180);
		String connection = activity.getString(R.string.initialize_error_connection);
		assertTrue(String.valueOf(Screen.dialogText()), Screen.dialogText().contains(connection));
		click(DialogInterface.BUTTON_POSITIVE);

		// A connection error then offers a retry, and its positive button reloads the WebView
		// exactly once.
		client.onReceivedError(game, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", quest);
		Screen.waitSeconds(0);
		assertTrue(Screen.dialogText().contains(connection) && Screen.dialogText().contains(activity.getString(R.string.initialize_error_retry)));
		int reloads = shadowOf(game).getReloadInvocations();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(reloads + 1, shadowOf(game).getReloadInvocations());

		String mailto = "mailto:support@example.com?subject=Help&body=Hello";
		// A mailto link is kept from the WebView and handed on as an ACTION_SENDTO intent, with
		// the subject and body taken from the link's query.
		assertTrue(client.shouldOverrideUrlLoading(game, mailto));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(mailto, mail.getDataString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
		// On a device with no mail app the link opens nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(game, mailto));
	}

	@Test
	public void logsInWhileTheWebViewHoldsACookieWithNoValue() throws Exception {
		// A cookie set as a bare name with no '=' and no value; the test passes if the game still
		// opens with it stored.
		CookieManager.getInstance().setCookie(BladeUtility.getDomain(RuntimeEnvironment.getApplication()), "visited");
		AppStartTest.openGame();
	}
}
