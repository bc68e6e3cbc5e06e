package jp.co.evbelio.wol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: waits for the app as a user would, and tells what its screen shows. */
public final class Screen {

	private Screen() {
	}

	/** Plays the device's media player: a movie plays for one and a half seconds, music for ten minutes. */
	public static void mediaPlays() {
		Context app = RuntimeEnvironment.getApplication();
		List<DataSource> movies = new ArrayList<>();
		for (String movie : new String[] {"mov_op", "mov_summon", "mov_enhance"}) {
			movies.add(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + movie)));
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(movies.contains(source) ? 1500 : 600000, 0));
	}

	/** Plays the device's part for a surface view that is shown: its surface is created. */
	public static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Lets the given time pass on the main looper, as a user waits. */
	public static void waitSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Runs the main looper until the condition holds, letting background work finish meanwhile;
	 * false when it still does not hold after 20 seconds.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** A tap on the view, as a finger gives it. */
	public static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL the web view last loaded, or null. */
	public static String loadedUrl(WebView webView) {
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	/** Plays the browser's part: the page at the URL starts, then finishes loading. */
	public static void pageLoads(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		shadowOf(Looper.getMainLooper()).idle();
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the dialog shown last, or null when none is showing. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		describe(dialog.getWindow().getDecorView(), "", text, false);
		return text.toString();
	}

	/** Lists the visible views with their ids and texts, then the visible fragments and dialogs. */
	public static String describe(FragmentActivity activity) {
		StringBuilder text = new StringBuilder("Views:\n");
		describe(activity.getWindow().getDecorView(), "  ", text, true);
		text.append("Fragments shown:");
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isVisible()) {
				text.append(' ').append(fragment.getClass().getSimpleName());
			}
		}
		String dialog = dialogText();
		text.append("\nDialog: ").append(dialog == null ? "none\n" : "\n" + dialog);
		return text.toString();
	}

	private static void describe(View view, String indent, StringBuilder text, boolean tree) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			try {
				line += " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				line += " #" + view.getId();
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof WebView) {
			line += " url=" + loadedUrl((WebView) view);
		}
		if (tree || view instanceof TextView) {
			text.append(indent).append(line).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), tree ? indent + "  " : indent, text, tree);
			}
		}
	}

	/** Writes what the window shows to a PNG file. */
	public static void png(FragmentActivity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Views that animate read the time of the frame being drawn: this picture is a frame of now.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
