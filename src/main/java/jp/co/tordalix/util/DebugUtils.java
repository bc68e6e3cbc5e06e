/*
 * Builds and drives an on-screen debug panel inside the activity's blade FrameLayout, and offers
 * helpers that log memory use, camcorder profiles, APK modification time and the debuggable flag.
 * All view state lives in static fields. setActivity must be called before drawFPS,
 * setDebugEditVisibility or setMemoryDisplay, which post their work to that activity's UI thread.
 * createDebugEditText must run before changeCertifyUrl or setDebugEditVisibility read the edit
 * fields and layout. The panel's edit fields show and save the repo, pid and ver entries of the
 * debug SharedPreferences, the same ver entry that ApplicationUtil.getAppVersionName reads back.
 */
package jp.co.tordalix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Debug;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.UuidManager;
import jp.co.evbelio.wol.resource.R;

/**
 * デバックに関するユーティリティです。
 */
public class DebugUtils {

	/**
	 * Activity whose UI thread receives the posted updates; null until setActivity is called.
	 */
	static private BladeActivity mbladeActitivy;

	/**
	 * Vertical container for the repo, pid, ver and last-modified rows; setDebugEditVisibility
	 * always gives it the opposite state to the memory view.
	 */
	private static LinearLayout mDebugLayout;

	/**
	 * Shows fps or memory figures; it is created only when Trace.isDebug() is true, so every
	 * reader null-checks it.
	 */
	static private TextView mMemoryView;

	/**
	 * Edit fields are created anew on each createDebugEditText call and read by changeCertifyUrl.
	 */
	static private EditText mEditPlayerId;
	static private EditText mEditVersion;
	static private EditText mEditRepo;

	/**
	 * ユーザのデバイスに対応する接続先を変更します。
	 * 
	 * @param ctx コンテキスト
	 */
	public static void changeCertifyUrl(Context ctx) {
		String repo = "";
		String playerId = "";
		String version = "";
		SpannableStringBuilder text;
		// getText is cast to SpannableStringBuilder, and all three fields are read before anything
		// is stored.
		text = (SpannableStringBuilder) mEditRepo.getText();
		repo = text.toString();

		text = (SpannableStringBuilder) mEditPlayerId.getText();
		playerId = text.toString();

		text = (SpannableStringBuilder) mEditVersion.getText();
		version = text.toString();

		// A blank pid leaves the UUID untouched, but the raw pid text, even if empty, is still
		// saved below.
		if (!playerId.trim().equals("")) {
			UuidManager.setUUID(playerId);
		}

		SharedPreferences pref = ctx.getSharedPreferences("debug", Context.MODE_PRIVATE);
		Editor ed = pref.edit();

		ed.putString("repo", repo);
		ed.putString("pid", playerId);
		ed.putString("ver", version);
		// commit writes the three entries synchronously before returning. An empty ver saved here
		// makes getAppVersionName fall back to the package versionName.
		ed.commit();
	}

	public static void checkMemory(Context ctx) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// availMem is the memory the system reports as available, logged under the Linux heap
		// label.
		am.getMemoryInfo(mi);

		Trace.log(Log.DEBUG, "Linux HeapSize: " + MemoryStatus.formatSize(mi.availMem));

		long nativeHeap = Debug.getNativeHeapAllocatedSize();

		Runtime rt = Runtime.getRuntime();
		// Java heap in use is total minus free, so 48 MB total with 12 MB free gives 36 MB. The
		// native allocated size is added to that for the application figure.
		long usedMemSize = (rt.totalMemory() - rt.freeMemory());

		Trace.log(
				Log.DEBUG,
				"Application HeapSize: " + MemoryStatus.formatSize(nativeHeap + usedMemSize)
						+ "(" + MemoryStatus.formatSize(nativeHeap) + "+"
						+ MemoryStatus.formatSize(usedMemSize) + ")");
	}

    /**
	 * デバック用の設定情報を画面に表示します
	 * 
	 * @param act Activity
	 */
	public static void createDebugEditText(Activity act) {
		mEditRepo = new EditText(act);
		mEditPlayerId = new EditText(act);
		mEditVersion = new EditText(act);
		Context ctx = act.getApplicationContext();
		SharedPreferences pref = ctx.getSharedPreferences("debug", Context.MODE_PRIVATE);
		String pid = pref.getString("pid", "");
		String repo = pref.getString("repo", "");
		// When no ver is stored, the default comes from getAppVersionName, which then returns the
		// package versionName, or its .4DH variant under Trace.isDhTest().
		String ver = pref.getString("ver", ApplicationUtil.getAppVersionName(act
				.getApplicationContext()));

		FrameLayout bladeLayout = (FrameLayout) act.findViewById(R.id.blade);

		// mDebugLayout must exist before the textView calls below, which append each row to it.
		mDebugLayout = new LinearLayout(act);
		mDebugLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mDebugLayout.setOrientation(LinearLayout.VERTICAL);

		TextView view = textView(ctx, repo, mEditRepo, "repo : ");
		// The repo row is hidden for DH test and staging builds. Its edit field still exists, so
		// changeCertifyUrl still saves its text.
		if (Trace.isDhTest() || Trace.isStaging()) {
			view.setVisibility(View.GONE);
			mEditRepo.setVisibility(View.GONE);
		}
		view = textView(ctx, pid, mEditPlayerId, "pid : ");
		view = textView(ctx, ver, mEditVersion, "ver : ");
		// The ver row is hidden under DH test, where getAppVersionName ignores the stored ver
		// anyway.
		if (Trace.isDhTest()) {
			view.setVisibility(View.GONE);
			mEditVersion.setVisibility(View.GONE);
		}
		// Only in debug builds is the last-modified row added and the memory view created.
		// Otherwise mMemoryView stays unset, null unless an earlier call created it.
		if (Trace.isDebug()) {
			String lastModifed = DebugUtils.getLastModified(act
					.getApplicationContext());
			TextView textView = new TextView(act);
			textView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setGravity(Gravity.LEFT);
			textView.setText(lastModifed);

			LinearLayout ll = new LinearLayout(act);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(textView);
			mDebugLayout.addView(ll);
			// The debug panel and the memory layout are separate children of the blade
			// FrameLayout, so they overlap, and the memory layout, added last, is drawn on top.
			bladeLayout.addView(mDebugLayout);

			LinearLayout layout = new LinearLayout(act);
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);

			mMemoryView = new TextView(act);
			mMemoryView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mMemoryView.setGravity(Gravity.LEFT);
			mMemoryView.setTextColor(Color.WHITE);

			layout.addView(mMemoryView);
			bladeLayout.addView(layout);
		} else {
			bladeLayout.addView(mDebugLayout);
		}
	}

	/**
	 * fps を表示します
	 * 
	 * @param fps fps
	 */
	public static void drawFPS(final int fps) {
		// View updates must happen on the UI thread, so the change is posted there. The text
		// changes only while the memory view exists and is visible, which is while the debug panel
		// is hidden.
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				if (mMemoryView != null
						&& mMemoryView.getVisibility() == View.VISIBLE) {
					mMemoryView.setText("fps: " + fps);
				}
			}
		});
	}

	/**
	 * 指定した品質のプロファイルのフォーマットをログに出力します
	 * 
	 * @param codec プロファイルの品質
	 */
	public static boolean formatSupported(int codec) {
		// The codec argument is passed as a CamcorderProfile quality level; a null profile logs
		// nothing.
		CamcorderProfile cp = CamcorderProfile.get(codec);
		if (cp != null) {

			String videoCodec = null;
			String videoOutputFormat = null;
			String audioCodec = null;

			// A code not listed in a switch leaves its name null, which the log prints as "null".
			switch (cp.videoCodec) {
			case MediaRecorder.VideoEncoder.DEFAULT:
				videoCodec = "default";
				break;

			case MediaRecorder.VideoEncoder.H263:
				videoCodec = "H263";
				break;

			case MediaRecorder.VideoEncoder.H264:
				videoCodec = "H264";
				break;

			case MediaRecorder.VideoEncoder.MPEG_4_SP:
				videoCodec = "MPEG_4_SP";
				break;
			}

			switch (cp.fileFormat) {
			case MediaRecorder.OutputFormat.AAC_ADTS:
				videoOutputFormat = "AAC_ADTS";
				break;

			case MediaRecorder.OutputFormat.AMR_NB:
				videoOutputFormat = "AMR_NB";
				break;

			case MediaRecorder.OutputFormat.AMR_WB:
				videoOutputFormat = "AMR_WB";
				break;

			case MediaRecorder.OutputFormat.DEFAULT:
				videoOutputFormat = "DEFAULT";
				break;

			case MediaRecorder.OutputFormat.MPEG_4:
				videoOutputFormat = "MPEG_4";
				break;

			case MediaRecorder.OutputFormat.THREE_GPP:
				videoOutputFormat = "THREE_GPP";
				break;
			}

			switch (cp.audioCodec) {
			case MediaRecorder.AudioEncoder.AAC_ELD:
				audioCodec = "AAC_ELD";
				break;

			case MediaRecorder.AudioEncoder.AMR_NB:
				audioCodec = "AMR_NB";
				break;

			case MediaRecorder.AudioEncoder.AMR_WB:
				audioCodec = "AMR_WB";
				break;

			case MediaRecorder.AudioEncoder.DEFAULT:
				audioCodec = "DEFAULT";
				break;

			case MediaRecorder.AudioEncoder.HE_AAC:
				audioCodec = "HE_AAC";
				break;
			}

			// Bitrate is shown in kbit/s by integer division, so 12000000 becomes 12000Kbps.
			Trace.log(Log.INFO, "quality "
					+ cp.quality
					+ " video codec " + videoCodec
					+ " video bitrate " + (cp.videoBitRate / 1000) + "Kbps"
					+ " file format " + videoOutputFormat
					+ " audio codec " + audioCodec
					+ " audio channel " + cp.audioChannels + " supproted");
		}
		// Returns true in every case, whether or not a profile was found.
		return true;
	}

	/**
	 * Applicationの最終更新日時を文字列で取得します
	 */
	public static String getLastModified(Context ctx) {
		// Uses the installed APK file's modification time, found through publicSourceDir.
		String sourceDir = ctx.getApplicationInfo().publicSourceDir;
		File apkFile = new File(sourceDir);
		long modTime = apkFile.lastModified();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(modTime);

		// MONTH is zero-based, hence the +1. Fields are not zero-padded, so 9:05:07 prints as
		// 9:5:7.
		String time = "LastModifed: " +
				cal.get(Calendar.YEAR) + "/" +
				(cal.get(Calendar.MONTH) + 1) + "/" +
				cal.get(Calendar.DATE) + " " +
				cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":"
				+ cal.get(Calendar.SECOND);

		return time;
	}

	/**
	 * コンテキストがデバックがかかっているかどうかチェックします
	 * 
	 * @param context コンテキスト
	 * @return true=デバックがかかっている / false=デバックがかかっていない
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = manager
					.getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			// A package that cannot be found counts as not debuggable.
			return false;
		}
		// Masks the single FLAG_DEBUGGABLE bit out of the flags word.
		return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

    /**
	 * Activity を設定します
	 * 
	 * @param act Activity
	 */
	public static void setActivity(BladeActivity act) {
		mbladeActitivy = act;
	}

    /**
	 * Debug の EditText の表示状態を変更させます
	 * 
	 * @param visibility 表示状態
	 */
	public static void setDebugEditVisibility(final int visibility) {
		// Requires setActivity and createDebugEditText first. The memory view takes the opposite
		// state: it is shown when the panel is GONE and hidden when the panel is VISIBLE or
		// INVISIBLE.
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				mDebugLayout.setVisibility(visibility);
				if (mMemoryView != null) {
					if (visibility == View.GONE) {
						mMemoryView.setVisibility(View.VISIBLE);
					} else {
						mMemoryView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * メモリー関連の情報を画面上に表示します
	 * 
	 * @param linuxheap Linux のヒープサイズ
	 */
	public static void setMemoryDisplay(final long linuxheap) {
		mbladeActitivy.runOnUiThread(new Runnable() {
			public void run() {
				if (mMemoryView != null) {
					// Heap sizes are sampled inside the posted Runnable, so they reflect the
					// moment it runs on the UI thread, while linuxheap was captured earlier by the
					// caller.
					long nativeHeap = Debug.getNativeHeapAllocatedSize();
					Runtime rt = Runtime.getRuntime();
					long usedMemSize = (rt.totalMemory() - rt.freeMemory());
					String strLinuxHeap = MemoryStatus
							.formatSize(linuxheap);
					String strNativeHeap = MemoryStatus
							.formatSize(nativeHeap);
					String strUsedMemSize = MemoryStatus
							.formatSize(usedMemSize);
					// Shows the Linux heap followed by the native and Java-used sizes, each
					// formatted by MemoryStatus.formatSize.
					mMemoryView.setText(strLinuxHeap + "(" + strNativeHeap + "+"
							+ strUsedMemSize + ")");
				}
			}
		});
	}

    /**
	 * EditText の TextView にテキストを設定します
	 * 
	 * @param ctx コンテキスト
	 * @param text テキスト
	 * @param edit エディットテキスト
	 * @param label 表示するラベルの文字列
	 * @return TextView
	 */
	private static TextView textView(Context ctx, String text, EditText edit,
			String label) {
		// Builds one horizontal row with a right-aligned label 110 pixels wide and the edit field
		// 300 pixels wide, then appends the row to mDebugLayout.
		LinearLayout layout = new LinearLayout(ctx);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(ctx);
		textView.setLayoutParams(new ViewGroup.LayoutParams(110,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.RIGHT);
		textView.setText(label);

		edit.setLayoutParams(new ViewGroup.LayoutParams(300,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		edit.setText(text);
		edit.setSingleLine(true);

		layout.addView(textView);
		layout.addView(edit);
		mDebugLayout.addView(layout);

		// Returns the label so the caller can hide it together with its edit field.
		return textView;
	}
}
