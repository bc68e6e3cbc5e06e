package jp.co.evbelio.wol;

import android.view.View;
import android.webkit.WebView;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (mvn test -Pstart): starts the game-server stand-in, opens the app
 * through its lifecycle as Android would, prints the title screen, touches it to log in, lets a
 * second pass once the game page has loaded, and prints the game screen; each screen is also
 * written as a PNG under target/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Trace.IS_LOGGABLE = Boolean.getBoolean("trace");
		GameServer.start();
		BladeActivity activity = AppStartTest.openTitle();
		System.out.println("== Title screen\n" + Screen.describe(activity));
		Screen.png(activity, "target/start-title.png");

		Screen.touch(activity.findViewById(R.id.movie_view));
		WebView game = activity.findViewById(R.id.game_browser);
		Screen.waitFor(() -> game.getVisibility() == View.VISIBLE || Screen.dialogText() != null);
		if (Screen.dialogText() == null) {
			Screen.pageLoads(game, "http://foo/");
			game.loadUrl(ResourceManager.getInstance().getUrl("open_url"));
			Screen.pageLoads(game, Screen.loadedUrl(game));
			Screen.waitSeconds(1);
		}
		System.out.println("== After a touch on the title\n" + Screen.describe(activity));
		Screen.png(activity, "target/start-game.png");
		System.out.println("Screens written to target/start-title.png and target/start-game.png");
	}
}
