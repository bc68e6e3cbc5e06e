/*
 * Drives the options screen of a running BladeActivity under Robolectric and checks what each
 * choice changes: view layer type, sound and movie flags, the push preference, cached files, and
 * the A-Team ID link. Each UI test gets its activity from AppStartTest.openGame(), opens the
 * options, and then acts through clicks, Robolectric's latest-dialog shadows, the activity's queue
 * of started intents and GameServer's request log. openOptions and click each let one second of
 * main-looper time pass, so work posted by the action has run before the next lookup or assertion.
 * The last test calls the account SDK's JSON parser directly.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import gameserver.GameServer;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.People;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.ateamid.AteamIdManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Jobs 8 and 9: the options screen and its A-Team ID button (music: CommandTest; close: MenuTest). */
@RunWith(AppTestRunner.class)
public class OptionsTest {

	/**
	 * Each test assigns this field. JUnit makes a new test instance per test, so no activity
	 * carries over from one test to the next.
	 */
	private BladeActivity activity;

	/**
	 * Showing the fragment posts work to the main looper. Without the one-second wait,
	 * findViewById can miss the option buttons.
	 */
	private static void openOptions(BladeActivity activity) {
		activity.showOptionFragment();
		Screen.waitSeconds(1);
	}

	/**
	 * button is a view id. The click must find a view, so the screen holding it has to be showing.
	 */
	private static void click(BladeActivity activity, int button) {
		activity.findViewById(button).performClick();
		Screen.waitSeconds(1);
	}

	@Test
	public void settingsAreSavedAndAppliedAndHelpLoadsItsPage() throws Exception {
		activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		openOptions(activity);
		// Checking the hardware layer first proves that the later software layer comes from the
		// acceleration-off button and is not a default.
		assertEquals(View.LAYER_TYPE_HARDWARE, game.getLayerType());
		// No wait follows these clicks. The assertions below read the state straight away, so each
		// setting has to take effect within its click handler.
		for (int off : new int[] {R.id.option_hardware_acceleration_off, R.id.option_se_off, R.id.option_opening_off,
				R.id.option_summon_off, R.id.option_fusion_off, R.id.option_push_off}) {
			activity.findViewById(off).performClick();
		}
		assertEquals(View.LAYER_TYPE_SOFTWARE, game.getLayerType());
		assertFalse(activity.isPlaySoundEffect());
		assertFalse(MovieManager.getInstance().isPlayOpeningEnabled());
		assertFalse(MovieManager.getInstance().isPlayMovieEnabled("summon_free_effect"));
		assertFalse(MovieManager.getInstance().isPlayMovieEnabled("fusion_effect"));
		String push = activity.getString(R.string.prefs_option_push_notification_key);
		// The default here is true, so the assertion passes only if a false value was really
		// stored under the push key.
		assertFalse(activity.getSharedPreferences(activity.getString(R.string.prefs_app_name), 0).getBoolean(push, true));

		click(activity, R.id.option_help_button);
		assertEquals(ResourceManager.getInstance().getUrl("url_help"), Screen.loadedUrl(game));
		// Loading help also closes the options fragment.
		assertFalse(MenuTest.isOpen(activity, R.id.fragment_option));
	}

	@Test
	public void cacheClearRemovesCachedFilesCopiesSwfsAgainAndReturnsToTheTitle() throws Exception {
		activity = AppStartTest.openGame();
		openOptions(activity);
		File cached = new File(activity.getFilesDir(), "swf/images/card.png");
		File swf = new File(activity.getFilesDir(), "swf/blank.swf");
		// createNewFile returns false if the file already exists and throws if swf/images is
		// missing. The test therefore needs that folder from the app's start and no leftover file.
		assertTrue(cached.createNewFile());
		// Deleting the copied swf lets the test check that clearing the cache copies it back from
		// assets.
		swf.delete();

		activity.findViewById(R.id.option_cache_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.option_cache_clear_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebView game = activity.findViewById(R.id.game_browser);
		// The game browser goes GONE when the app is back at the title. waitFor gives up with
		// false after 20 seconds.
		assertTrue(Screen.waitFor(() -> game.getVisibility() == View.GONE));
		assertFalse(cached.exists());
		assertTrue(swf.exists());
		// The latest dialog is no longer the confirmation. It must be the progress dialog shown
		// while the swfs are copied, or the cast fails.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, progress.getMax()); // one file under assets/swfs
		assertFalse(progress.isShowing());
		assertFalse(MenuTest.isOpen(activity, R.id.fragment_option));
		// The title's movie view waits for a tap, so a touch listener on it shows the title screen
		// is active.
		assertTrue(shadowOf((View) activity.findViewById(R.id.movie_view)).getOnTouchListener() != null);
	}

	@Test
	public void ateamIdLoginInTheBrowserLinksTheIdAndItsDialogOffersHomeOrDisconnect() throws Exception {
		activity = AppStartTest.openGame();
		openOptions(activity);
		click(activity, R.id.option_ateamid_button);
		// getNextStartedActivity removes the intent from the queue, so the later call at home
		// reads the next one.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, login.getAction());
		assertTrue(login.getDataString().startsWith(ResourceManager.getInstance().getAteamIdConfigs("auth_url")));

		// The browser's part: the sign-in page redirects to the app's callback.
		String callback;
		// Redirects are off so the 3xx answer's Location header can be read. Following it would
		// mean opening the app's custom scheme, which an HTTP client cannot do.
		try (CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build()) {
			callback = browser.execute(new HttpGet(login.getDataString())).getFirstHeader("Location").getValue();
		}
		assertTrue(callback.startsWith("legionwar://ateamid"));
		// The callback URL reaches the running activity as onNewIntent, the way Android hands a
		// browser link for the app's scheme to an open activity.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		assertTrue(Screen.waitFor(() -> AteamIdManager.getInstance().isRegistered()));
		assertTrue(GameServer.requests().contains("POST /en/ateamid/login"));
		assertTrue(Screen.dialogText().contains("is now linked"));
		// After linking, the game browser goes to the home URL and the options screen closes.
		assertEquals(ResourceManager.getInstance().getUrl("url_home"), Screen.loadedUrl(activity.findViewById(R.id.game_browser)));
		assertFalse(MenuTest.isOpen(activity, R.id.fragment_option));

		openOptions(activity);
		click(activity, R.id.option_ateamid_button);
		// The neutral choice opens the A-Team ID home page in a browser intent, not in the game's
		// web view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screen.waitSeconds(1);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.getDataString().startsWith(ResourceManager.getInstance().getAteamIdConfigs("home_url")));

		// There is no openOptions here. The test relies on the options screen still showing after
		// the neutral choice, otherwise findViewById returns null.
		click(activity, R.id.option_ateamid_button);
		// The negative choice unlinks. The manager then reports it is not registered, and the
		// server logs a logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Screen.waitFor(() -> !AteamIdManager.getInstance().isRegistered()));
		assertTrue(GameServer.requests().contains("POST /en/ateamid/logout"));
		assertTrue(Screen.dialogText().contains("unlinked"));
	}

	@Test
	public void aProfileAnswerThatIsNoJsonIsTheAccountSdksError() {
		// A body that is not JSON, such as an HTTP error text, raises the SDK's own exception.
		assertThrows(JakomoException.class, () -> People.fromJson("Service Unavailable"));
	}
}
