package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.BitmapUtils;
import jp.co.tordalix.util.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class AppStartTest {

	private static BladeActivity opened;

	/**
	 * Opens the app as Android would, lets the opening movie play, and finds the title screen.
	 * The activity an earlier test left open is destroyed first, as Android would have.
	 */
	public static BladeActivity openTitle() {
		if (opened != null && !opened.isDestroyed()) {
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(opened);
		}
		Screen.mediaPlays();
		ActivityController<BladeActivity> controller = Robolectric.buildActivity(BladeActivity.class).setup();
		Screen.surfaceCreated(controller.get().findViewById(R.id.effect_view));
		controller.windowFocusChanged(true);
		Screen.waitSeconds(5);
		opened = controller.get();
		return opened;
	}

	/**
	 * Opens the title, touches it to log in against the game-server stand-in, and plays the
	 * browser's part up to the loaded game page (open_url).
	 */
	public static BladeActivity openGame() throws Exception {
		GameServer.start();
		BladeActivity activity = openTitle();
		Screen.touch(activity.findViewById(R.id.movie_view));
		WebView game = activity.findViewById(R.id.game_browser);
		assertTrue(Screen.waitFor(() -> game.getVisibility() == View.VISIBLE));
		Screen.pageLoads(game, "http://foo/");
		game.loadUrl(ResourceManager.getInstance().getUrl("open_url"));
		Screen.pageLoads(game, Screen.loadedUrl(game));
		return activity;
	}

	@Test
	public void opensToTheTitleScreen() {
		BladeActivity activity = openTitle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.background_image).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_image).getVisibility());
		for (int menu : new int[] {R.id.fragment_mainmenu, R.id.fragment_rotationmenu, R.id.fragment_submenu}) {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentById(menu);
			assertTrue(fragment.isHidden());
		}
		assertNotNull(shadowOf((View) activity.findViewById(R.id.movie_view)).getOnTouchListener());
		assertTrue(new File(activity.getFilesDir(), "MTLmr3m.ttf").exists());
	}

	/** Art asked for at the density of its own folder comes back as itself, still drawable. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void artAtItsOwnDensityStaysDrawable() {
		Bitmap art = BitmapUtils.makeBitmap(DisplayMetrics.DENSITY_MEDIUM, RuntimeEnvironment.getApplication().getResources(),
				R.drawable.android_own_history, 32, 32);
		assertFalse(art.isRecycled());
		assertEquals(32, art.getWidth());
	}

	/** With the log on, the preferences dump shows a number as it shows a text. */
	@Test
	public void theLogDumpsEveryKindOfPreference() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("InitAppState", 1).commit();
		Trace.IS_LOGGABLE = true;
		try {
			Trace.dumpSharedPreferences(context);
		} finally {
			Trace.IS_LOGGABLE = false;
		}
		assertTrue(ShadowLog.getLogsForTag("Blade").stream().anyMatch(log -> log.msg.endsWith(">>> InitAppState --> 1")));
	}
}
