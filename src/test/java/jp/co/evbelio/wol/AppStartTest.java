package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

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
}
