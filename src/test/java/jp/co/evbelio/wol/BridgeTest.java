package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeHistoryFragment;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.gl2.BladeGL2SurfaceView;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.resource.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The web game's calls through the "jsinterface" bridge, made as the page's JS makes them. */
@RunWith(AppTestRunner.class)
public class BridgeTest {

	private BladeActivity activity;
	private WebView web;
	private BladeJavascriptInterface page;
	/**
	 * Filled by the media info provider in openGame, one entry per source a MediaPlayer asks
	 * about, in the order asked.
	 */
	private final List<DataSource> played = new ArrayList<>();

	@Before
	public void openGame() throws Exception {
		activity = AppStartTest.openGame();
		web = activity.findViewById(R.id.game_browser);
		// Takes the very object the activity added to the WebView, so calls here take the app's
		// real path.
		page = (BladeJavascriptInterface) shadowOf(web).getJavascriptInterface("jsinterface");
		// The movie view was hidden after the opening: shown again, it gets a new surface.
		SurfaceView movie = activity.findViewById(R.id.effect_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(movie).getFakeSurfaceHolder();
		// Each callback is told the old surface is gone before a new one is created, as a device
		// would report when the view is shown again.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		Screen.surfaceCreated(movie);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Every source reports 1500 ms long with no preparation delay, so a movie ends after
			// 1.5 s of scheduler time; that is why tests wait 2 s for an end.
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
	}

	private boolean played(String raw) {
		return played.contains(DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + raw)));
	}

	private boolean pageCalled(String js) throws Exception {
		// Compares against the most recent load only, so a later javascript: call hides an earlier
		// one.
		return Screen.waitFor(() -> js.equals(Screen.loadedUrl(web)));
	}

	@Test
	public void swfPlaysTakesTouchesAndAnswersTheEnginesResult() throws Exception {
		BladeGL2SurfaceView swf = activity.findViewById(R.id.glsurfaceview);
		// Label, variables and replay are set before any SWF plays, and openGame must not break on
		// them.
		page.setSwfLebel("start");
		page.setSwfVariables("a=1");
		page.ReplaySwf();
		Screen.waitSeconds(1);
		// Touch mode "swf" gives touches to the surface, and "onSwfEnd" becomes the callback for
		// the engine's result.
		page.playSwf("title_effect.swf", "true", true, "{}", "swf", 0, "", "onSwfEnd", "0");
		assertTrue(Screen.waitFor(() -> "onSwfEnd".equals(swf.getJsCallback())));
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(swf.onTouchEvent(down));

		// The engine's "result" command sends its params to the stored callback: {"params":"done"}
		// loads javascript:onSwfEnd('done').
		BladeGL2JNILib.postCommand("result", "{\"params\":\"done\"}");
		assertTrue(pageCalled("javascript:onSwfEnd('done')"));

		page.setSwfTouchMode("web");
		// In "web" mode the surface declines touches, leaving them to the page.
		assertTrue(Screen.waitFor(() -> !swf.onTouchEvent(down)));
		page.setSwfTouchMode("swf");
		assertTrue(Screen.waitFor(() -> swf.onTouchEvent(down) && swf.isFocusable()));
	}

	@Test
	public void scenesPlayTheirMusicAndMoviesAndAnswerTheCallback() throws Exception {
		page.changeScene("mission1", "onScene");
		// Scene callbacks get their JSON through escaped, so the expected URL is built the same
		// way.
		assertTrue(pageCalled("javascript:onScene('" + escaped("{\"result\":\"Success\"}") + "')"));
		assertTrue(played("bgm_mission01"));

		page.changeScene("summon_free_effect", "onSummon");
		assertTrue(pageCalled("javascript:onSummon('" + escaped("{\"result\":\"Start\"}") + "')"));
		assertTrue(played("mov_summon"));
		Screen.waitSeconds(2);
		// mov_summon reports Start at once and Success after its 1500 ms run, which the 2 s wait
		// covers.
		assertTrue(pageCalled("javascript:onSummon('" + escaped("{\"result\":\"Success\"}") + "')"));

		page.changeScene("fusion_effect", "onFusion");
		Screen.waitSeconds(2);
		assertTrue(played("mov_enhance"));
		assertTrue(pageCalled("javascript:onFusion('" + escaped("{\"result\":\"Success\"}") + "')"));

		page.jsPlay("mov_op");
		assertTrue(Screen.waitFor(() -> played("mov_op")));
	}

	@Test
	public void eachMoviePlaysFromItsStartAfterAnotherEndedOrWasPaused() throws Exception {
		// As on a device, the player throws when called in a state that does not allow the call.
		MediaPlayer player = ReflectionHelpers.getField(activity.findViewById(R.id.effect_view), "mMediaPlayer");
		// The same MediaPlayer plays every movie, so each later start must be legal from the state
		// the previous one left.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		page.jsPlay("mov_summon");
		Screen.waitSeconds(2);
		// mov_summon has run 2 s, past its 1500 ms end, so mov_enhance must start from a completed
		// player.
		page.jsPlay("mov_enhance");
		Screen.waitSeconds(1);
		assertTrue(played("mov_enhance"));

		MovieManager.getInstance().pause();
		page.jsPlay("mov_op");
		Screen.waitSeconds(0);
		assertTrue(played("mov_op"));
		// After a pause, a new movie must play from its start: below 500 ms, not where the paused
		// one stopped.
		assertTrue(player.isPlaying() && player.getCurrentPosition() < 500);
	}

	/** The page's callback argument as CallbackManager writes it: every non-alphanumeric as \\uXXXX. */
	private static String escaped(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private Fragment history() {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_history);
		// A fragment found but no longer added counts as closed, so polling for null sees removal.
		return fragment != null && fragment.isAdded() ? fragment : null;
	}

	@Test
	public void historyListsEachKindOfEntryAndClosesByButtonBackOrPageStart() throws Exception {
		// Type 0 is one's own entry and type 1 another's; the adapter's positions 1 and 2 hold
		// them below.
		String json = "[{\"title\":\"Day 1\",\"name\":\"Ann\",\"message\":\"hello\",\"type\":0},"
				+ "{\"title\":\"Day 2\",\"name\":\"Bob\",\"message\":\"hi\",\"type\":1}]";
		page.showHistoryFragment(json);
		assertTrue(Screen.waitFor(() -> history() instanceof BladeHistoryFragment));
		ListView list = ((BladeHistoryFragment) history()).getListView();
		TextView own = list.getAdapter().getView(1, null, list).findViewById(R.id.hist_title);
		TextView other = list.getAdapter().getView(2, null, list).findViewById(R.id.hist_title);
		assertEquals("Day 1", own.getText().toString());
		assertFalse((own.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT);
		// Another's entry is right-aligned, one's own is not.
		assertEquals(Gravity.RIGHT, other.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// A row scrolled out as the other's entry and reused for one's own is left-aligned again.
		View reused = list.getAdapter().getView(1, (View) other.getParent().getParent(), list);
		for (int text : new int[] {R.id.hist_title, R.id.hist_body}) {
			assertEquals(Gravity.LEFT, ((TextView) reused.findViewById(text)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		}

		// Three closing paths are checked in turn: the close button, back, and a new page load in
		// the game browser.
		activity.findViewById(R.id.history_close).performClick();
		assertTrue(Screen.waitFor(() -> history() == null));

		page.showHistoryFragment(json);
		assertTrue(Screen.waitFor(() -> history() != null));
		activity.onBackPressed();
		assertTrue(Screen.waitFor(() -> history() == null));

		page.showHistoryFragment(json);
		assertTrue(Screen.waitFor(() -> history() != null));
		Screen.pageLoads(web, "https://app.en.gameserver.example/en/mypage");
		assertTrue(Screen.waitFor(() -> history() == null));
	}

	@Test
	public void backLoadsThePushedPageUntilItIsRemoved() throws Exception {
		assertTrue(page.pushBackUrl("/en/guild"));
		activity.onBackPressed();
		// With a URL pushed, back loads that page instead of the default back behaviour.
		assertTrue(Screen.waitFor(() -> Screen.loadedUrl(web).endsWith("/en/guild")));
		assertTrue(page.removeBackUrl());
		Screen.pageLoads(web, Screen.loadedUrl(web));
		activity.onBackPressed();
		// Once the URL is removed, back opens a dialog and leaves the page where it was.
		assertTrue(Screen.waitFor(() -> Screen.dialogText() != null));
		assertTrue(Screen.loadedUrl(web).endsWith("/en/guild"));
		// The negative button closes the dialog without leaving the page.
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		assertTrue(Screen.waitFor(() -> Screen.dialogText() == null));
	}

	@Test
	public void menusHideAndShowAndTheShopOpens() throws Exception {
		Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_mainmenu);
		// Hiding the menu returns true and showing it returns false, and the fragment follows each
		// call.
		assertTrue(page.setMenuVisibility(false));
		assertTrue(Screen.waitFor(() -> menu.isHidden()));
		assertFalse(page.setMenuVisibility(true));
		assertTrue(Screen.waitFor(() -> menu.isVisible()));

		page.showPurchaseFragment("100", "onShopClosed");
		// The shop for product "100" opens in the fragment_option container.
		assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_option) instanceof BladePurchaseFragment));
	}

	@Test
	public void rewardedVideoPostsTheRewardWithThePagesVerifier() throws Exception {
		page.setVideoRewardVerifier("v123");
		// isReadyVideo is polled because the video becomes ready asynchronously after the verifier
		// is set.
		assertTrue(Screen.waitFor(() -> "Success".equals(page.isReadyVideo())));
		page.showRewardedVideo();
		// The reward request must carry the page's verifier; app_user_id may hold any value.
		assertTrue(Screen.waitFor(() -> GameServer.requests().toString().matches("(?s).*POST /en/reward/compVideoReward\\?app_user_id=[^,]*&verifier=v123.*")));
	}
}
