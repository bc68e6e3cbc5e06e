package jp.co.evbelio.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.common.PrefsBackupAgentHelper;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.gl2.BladeGL2SurfaceView;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.sound.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 14, 18 and 19: the engine's commands, sound, low memory, install referrer and backup. */
@RunWith(AppTestRunner.class)
public class CommandTest {

	private BladeActivity activity;

	@Test
	public void engineCommandsReachTheApp() throws Exception {
		activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		BladeGL2SurfaceView surface = activity.findViewById(R.id.glsurfaceview);

		// The page starts a SWF with its callback; the engine's result goes to that callback.
		activity.playSwf("swf", "gacha.swf", true, "{}", "web", 0, "normal", "onSwfResult", "fit");
		assertTrue(Screen.waitFor(() -> "onSwfResult".equals(surface.getJsCallback())));
		BladeGL2JNILib.postCommand("result", "{\"params\":\"win\"}");
		assertEquals("javascript:onSwfResult('win')", Screen.loadedUrl(game));
		BladeGL2JNILib.postCommand("callback", "{\"function\":\"onGacha\",\"params\":\"rare\"}");
		assertEquals("javascript:onGacha('rare')", Screen.loadedUrl(game));

		// The device's sound pool reports the effect loaded; the player then plays it.
		BladeGL2JNILib.postCommand("sound", "{\"filename\":\"se_click\"}");
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity.getSoundPlayer(), "soundPool"));
		assertTrue(Screen.waitFor(() -> reportsLoaded(pool, R.raw.se_click)));
		assertTrue(pool.wasResourcePlayed(R.raw.se_click));

		BladeGL2JNILib.postCommand("toast", "Gacha saved");
		assertEquals("Gacha saved", ShadowToast.getTextOfLatestToast());
		BladeGL2JNILib.postCommand("dance", "{}"); // only logged
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("javascript:onGacha('rare')", Screen.loadedUrl(game));
	}

	private static MediaPlayer bgm(BladeActivity activity) {
		return ReflectionHelpers.getField(activity.getSoundPlayer(), "bgmPlayer");
	}

	private static DataSource raw(BladeActivity activity, String name) {
		return DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + name));
	}

	@Test
	public void sceneBgmPlaysRawOrDownloadedFilesAndFollowsTheMusicOption() throws Exception {
		activity = AppStartTest.openGame();
		SceneManager.getInstance().changeScene("mission0", null, null);
		assertTrue(bgm(activity).isPlaying());
		assertEquals(raw(activity, "bgm_mission02"), shadowOf(bgm(activity)).getDataSource());

		// A downloaded file of the same name comes before the raw resource.
		assertTrue(new File(activity.getFilesDir(), "sounds/bgm_battle").createNewFile());
		SceneManager.getInstance().changeScene("battle_effect", null, null);
		assertTrue(bgm(activity).isPlaying());
		assertNotEquals(raw(activity, "bgm_battle"), shadowOf(bgm(activity)).getDataSource());

		// Music off stops the BGM, and later scenes stay silent until it is turned on again.
		activity.showOptionFragment();
		Screen.waitSeconds(1);
		activity.findViewById(R.id.option_music_off).performClick();
		assertNull(bgm(activity));
		SceneManager.getInstance().changeScene("home", null, null);
		assertNull(bgm(activity));
		activity.findViewById(R.id.option_music_on).performClick();
		assertTrue(bgm(activity).isPlaying());
	}

	/**
	 * Runs the call on the main thread; false if it waited there for the effect's load, which a
	 * device reports on that same thread (here another thread reports it after three seconds).
	 */
	private static boolean returnsAtOnce(ShadowSoundPool pool, int effect, Runnable call) {
		AtomicBoolean done = new AtomicBoolean();
		new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			if (!done.get()) {
				pool.notifyResourceLoaded(effect, true);
			}
		}).start();
		long start = System.currentTimeMillis();
		call.run();
		done.set(true);
		return System.currentTimeMillis() - start < 2000;
	}

	/** The pool reports the effect loaded, once the player has asked for it. */
	private static boolean reportsLoaded(ShadowSoundPool pool, int effect) {
		try {
			pool.notifyResourceLoaded(effect, true);
			return true;
		} catch (IllegalArgumentException notLoadedYet) {
			return false;
		}
	}

	@Test
	public void effectsPlayOnceAsAskedWithoutWaitingForTheirLoad() throws Exception {
		activity = AppStartTest.openGame();
		SoundPlayer player = activity.getSoundPlayer();
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));

		// Stopping, pausing or turning down an effect that never played leaves it silent.
		assertTrue(returnsAtOnce(pool, R.raw.se_cancel, () -> player.stopSound("se_cancel")));
		assertTrue(returnsAtOnce(pool, R.raw.se_cancel, () -> player.pauseSound("se_cancel")));
		assertTrue(returnsAtOnce(pool, R.raw.se_cancel, () -> player.setSoundVolume("se_cancel", 0.5f)));
		assertFalse(pool.wasResourcePlayed(R.raw.se_cancel));

		// Asked before it has loaded, it plays once it loads: once, looping at half volume.
		assertTrue(returnsAtOnce(pool, R.raw.se_cancel, () -> player.playSound("se_cancel", 0.5f, true)));
		assertTrue(Screen.waitFor(() -> reportsLoaded(pool, R.raw.se_cancel)));
		assertEquals(1, pool.getResourcePlaybacks(R.raw.se_cancel).size());
		assertEquals(0.5f, pool.getResourcePlaybacks(R.raw.se_cancel).get(0).leftVolume, 0);
		assertEquals(-1, pool.getResourcePlaybacks(R.raw.se_cancel).get(0).loop);
	}

	@Test
	public void bgmAndTheLoadingSoundStartAsAskedAndLetGoOfOldPlayers() throws Exception {
		activity = AppStartTest.openGame();
		SoundPlayer player = activity.getSoundPlayer();

		// The current BGM, paused, or a downloaded one made ready ahead, starts when played.
		player.playBgm("bgm_game", 1.0f, true);
		player.pauseSound("bgm_game");
		player.playBgm("bgm_game", 1.0f, true);
		assertTrue(bgm(activity).isPlaying());
		assertTrue(new File(activity.getFilesDir(), "sounds/bgm_battle").createNewFile());
		player.prepareBgm("bgm_battle");
		Screen.waitSeconds(1);
		player.playBgm("bgm_battle", 1.0f, true);
		assertTrue(bgm(activity).isPlaying());

		// A BGM that is not there, or none made ready, leaves no released player to be used.
		player.playBgm("bgm_none", 1.0f, true);
		assertNull(bgm(activity));
		player.playBgm("bgm_game", 1.0f, true);
		player.prepareBgm(null);
		assertNull(bgm(activity));

		// The loading sound, stopped and played again twice, plays through one player.
		player.playSound("loadingsound", 1.0f, false);
		player.stopSound("loadingsound");
		player.playSound("loadingsound", 1.0f, false);
		MediaPlayer loading = ReflectionHelpers.getField(player, "loadingPlayer");
		assertTrue(loading.isPlaying());
		player.playSound("loadingsound", 1.0f, false);
		assertSame(loading, ReflectionHelpers.getField(player, "loadingPlayer"));
	}

	@Test
	public void lowMemoryWarnsAndResetsTheGameViewLayer() throws Exception {
		activity = AppStartTest.openGame();
		WebView game = activity.findViewById(R.id.game_browser);
		game.setLayerType(View.LAYER_TYPE_NONE, null);
		activity.onLowMemory();
		Screen.waitSeconds(1);
		assertTrue(Screen.dialogText().contains(activity.getString(R.string.low_memory)));
		assertEquals(View.LAYER_TYPE_HARDWARE, game.getLayerType());
	}

	@Test
	public void installReferrerReachesFoxAndTheBackupAgentNamesThePrefsFile() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=campaign"));
		Screen.waitSeconds(1);
		assertEquals("utm_source=campaign", app.getSharedPreferences("appAdForce", 0).getString("referrer", null));

		BackupAgentHelper agent = Robolectric.buildBackupAgent(PrefsBackupAgentHelper.class).create().get();
		Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		Object prefs = helpers.get(app.getString(R.string.prefs_backup_key));
		assertArrayEquals(new String[] {app.getString(R.string.prefs_app_name)}, ReflectionHelpers.getField(prefs, "mPrefGroups"));
	}
}
