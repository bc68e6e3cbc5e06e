/*
 * Drives the game screen's menus and Back key under Robolectric. Taps are sent as raw touch events
 * in the menu art's 640-unit coordinates, scaled to the screen. The tests then read which page the
 * WebView loaded or which fragment layer is open. The Back test depends on order: open layers
 * close first, then a pushed back URL is loaded, and only with neither left does the exit dialog
 * appear.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeDialogFragment;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: the bottom menu, the rotation toggle and its sub menu; the Back key. */
@RunWith(AppTestRunner.class)
public class MenuTest {

	private BladeActivity activity;

	/** A tap on the menu view in its art's units (640 across the screen). */
	private static void tap(BladeActivity activity, int layout, double x, double y) {
		// Sends the touch to the first child of the menu's layout, the view that takes the taps.
		View view = ((ViewGroup) activity.findViewById(layout)).getChildAt(0);
		// Pixels per art unit: on a screen 1080 pixels wide, 1080 / 640 = 1.6875, so x 152 becomes
		// 256.5.
		double scale = view.getResources().getDisplayMetrics().widthPixels / 640.0;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (x * scale), (float) (y * scale), 0));
		// A down and an up at the same spot 50 ms apart make one tap, and the one-second wait
		// after it lets menu changes finish.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) (x * scale), (float) (y * scale), 0));
		Screen.waitSeconds(1);
	}

	/** A layer counts as open while its fragment is added (its exit animation may still run). */
	static boolean isOpen(BladeActivity activity, int container) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
		// A fragment that is present but not added counts as closed, and so does no fragment at
		// all.
		return fragment != null && fragment.isAdded();
	}

	@Test
	public void bottomButtonsLoadTheirPages() throws Exception {
		activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		String[] pages = {"url_home", "url_mission", "url_summon", "url_guild", "url_battle"};
		// Button centres along the bottom bar, all at height 73, in the same order as the pages
		// above.
		int[] centres = {50, 152, 256, 361, 466};
		for (int i = 0; i < pages.length; i++) {
			tap(activity, R.id.fragment_menu_layout, centres[i], 73);
			assertEquals(ResourceManager.getInstance().getUrl(pages[i]), Screen.loadedUrl(game));
		}
	}

	@Test
	public void rotationToggleOpensTheSubMenuWhoseItemsLoadPagesOrOptions() throws Exception {
		activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		// The same tap on the rotation toggle opens the sub menu and then closes it.
		tap(activity, R.id.fragment_rotationmenu_layout, 128, 111);
		assertTrue(activity.isSubMenuVisibled());
		tap(activity, R.id.fragment_rotationmenu_layout, 128, 111);
		assertFalse(activity.isSubMenuVisibled());

		// Items are a 3 x 4 grid: 0 loads a page, 7 opens the options.
		tap(activity, R.id.fragment_rotationmenu_layout, 128, 111);
		tap(activity, R.id.fragment_submenu_layout, 88, 90);
		assertEquals(ResourceManager.getInstance().getUrl("url_profile"), Screen.loadedUrl(game));
		assertFalse(activity.isSubMenuVisibled());
		tap(activity, R.id.fragment_rotationmenu_layout, 128, 111);
		// Item 7 is row 1, column 3 of the grid. Items sit 154 units apart across and 166 down
		// from item 0 at (88, 90), so it is at (88 + 3 × 154, 90 + 166) = (550, 256).
		tap(activity, R.id.fragment_submenu_layout, 88 + 3 * 154, 90 + 166);
		assertTrue(isOpen(activity, R.id.fragment_option));
		assertFalse(activity.isSubMenuVisibled());
	}

	@Test
	public void menusMadeAgainOnTheSameFragmentsStillLoadPages() throws Exception {
		activity = AppStartTest.openGame();
		FragmentManager fragments = activity.getSupportFragmentManager();
		for (int menu : new int[] {R.id.fragment_mainmenu, R.id.fragment_submenu}) {
			Fragment fragment = fragments.findFragmentById(menu);
			// Detaching and reattaching each menu fragment builds its views again on the same
			// fragment instance. commitNow applies each step at once, so the taps below hit the
			// new views.
			fragments.beginTransaction().detach(fragment).commitNow();
			fragments.beginTransaction().attach(fragment).commitNow();
		}
		WebView game = activity.findViewById(R.id.game_browser);
		tap(activity, R.id.fragment_menu_layout, 152, 73);
		assertEquals(ResourceManager.getInstance().getUrl("url_mission"), Screen.loadedUrl(game));
		tap(activity, R.id.fragment_rotationmenu_layout, 128, 111);
		tap(activity, R.id.fragment_submenu_layout, 88, 90);
		assertEquals(ResourceManager.getInstance().getUrl("url_profile"), Screen.loadedUrl(game));
	}

	@Test
	public void aDialogClosedWithBackIsRemoved() {
		activity = AppStartTest.openTitle();
		BladeDialogFragment.newInstance("title", "message").show(activity.getSupportFragmentManager(), "dialog");
		Screen.waitSeconds(0);
		// Back on the dialog itself must remove its fragment, not only hide the dialog.
		ShadowDialog.getLatestDialog().onBackPressed();
		Screen.waitSeconds(0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	private static void back(BladeActivity activity) {
		activity.onBackPressed();
		Screen.waitSeconds(1);
	}

	private static void press(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Screen.waitSeconds(1);
	}

	@Test
	public void backClosesLayersThenGoesBackThenAsksToExit() throws Exception {
		activity = AppStartTest.openGame();
		SceneManager.getInstance().changeScene("home", null, null);
		activity.showOptionFragment();
		Screen.waitSeconds(1);
		back(activity);
		assertFalse(isOpen(activity, R.id.fragment_option));
		// The purchase screen opens in the same container as the options, so its layer is checked
		// through fragment_option.
		activity.showPurchaseFragment(null, "onShopClosed");
		assertTrue(Screen.waitFor(() -> isOpen(activity, R.id.fragment_option)));
		back(activity);
		assertFalse(isOpen(activity, R.id.fragment_option));
		activity.showHistoryFragment(new ArrayList<>());
		Screen.waitSeconds(1);
		back(activity);
		assertFalse(isOpen(activity, R.id.fragment_history));

		String party = "https://app.en.gameserver.example/en/game/party";
		// With no layer open, Back loads the last pushed back URL instead of asking to exit.
		BackUrlManager.getInstance().push(party);
		back(activity);
		WebView game = activity.findViewById(R.id.game_browser);
		assertEquals(party, Screen.loadedUrl(game));
		Screen.pageLoads(game, party);
		BackUrlManager.getInstance().remove(); // as the page does once loaded

		// Nothing is left to close or go back to, so Back asks to exit. The negative button
		// dismisses the dialog and the app stays open.
		back(activity);
		assertTrue(Screen.dialogText().contains(activity.getString(R.string.game_exit_message)));
		press(R.id.nagative_button);
		assertNull(Screen.dialogText());

		// A long press asks at once; yes schedules the notices and ends the app.
		BackUrlManager.getInstance().push(party);
		// A long press brings up the exit dialog even though a back URL is pushed.
		activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screen.waitSeconds(1);
		assertTrue(Screen.dialogText().contains(activity.getString(R.string.game_exit_message)));
		press(R.id.positive_button);
		assertTrue(activity.isFinishing());
		// Leaving the app this way posts the notice schedule to the server.
		assertTrue(Screen.waitFor(() -> GameServer.requests().contains("POST /en/notice")));
	}
}
