/*
 * Unpacks bundled data depending on a stored state: startDataUriTask builds a StorageManager over
 * the swfs assets folder and, when its state is PREFERENCE_INIT, runs DataUriAsyncTask, which
 * calls initData off the main thread. On success the task sets the state to PREFERENCE_BOOTED so
 * later starts skip expansion, and in debug mode it logs every file under the data directory.
 * startDataUriTask must run before displayDatas, expandDataAction or deleteDataAction, since they
 * use the StorageManager it creates.
 */
package jp.co.evbelio.wol.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import jp.co.tordalix.util.Trace;

public class DataUriManager {

	private static final String DATA_LIST = "data_list";

	// ////////////////////////////// 定数 ////////////////////////////////////////
	private static final boolean USE_EXTERNAL_STORAGE = true;

	// assetsフォルダに置かれた場合の設定.
	private static final String ASSETS_DATA_NAME = "swfs";

	// //////////////////////////// フィールド ////////////////////////////////////
	StorageManager mStorageManager;
	private static DataUriManager sSingleton = null;
	

	
	private void deleteDataAction() {
		try {
			mStorageManager.deleteData();
		} catch (Throwable e) {
			Trace.log(Log.ERROR, "", e);
		}
	}

	/**
	 * データの展開.
	 */
	final boolean expandDataAction() {
		// Catching Throwable turns any failure, errors included, into false for the task.
		try {
			mStorageManager.initData();
			return true;
		} catch (Throwable e) {
			Trace.log(Log.ERROR, "", e);
			return false;
		}
	}

	/**
	 * Depth-first walk that adds every file and directory path; listFiles returns null for a
	 * non-directory or unreadable entry, which ends that branch.
	 */
	private void findFiles(final File parent, Set<String> set) {
		File[] files = parent.listFiles();
		if (files == null) {
			return;
		}
		for (final File child : files) {
			set.add(child.getPath());
			if (child.isDirectory()) {
				findFiles(child, set);
			}
		}
	}

	public static DataUriManager getInstance() {
		if (sSingleton == null) {
			sSingleton = new DataUriManager();
		}

		return sSingleton;
	}

	public String displayDatas() {
		// TreeSet sorts the paths and drops duplicates, so the log lists them in order, one per
		// line.
		TreeSet<String> list = new TreeSet<String>();
		findFiles(mStorageManager.mDataDir, list );
		StringBuilder sb = new StringBuilder();
		for (String path : list) {
			sb.append(path).append("\n");
		}
		return sb.toString();
	}

	public String getMd5(Context context,String key) {
		// Returns an empty string when the key is absent.
		return context.getSharedPreferences(DATA_LIST, Context.MODE_PRIVATE).getString(key, "");
	}

	public DataUriAsyncTask startDataUriTask(Context context) {
		mStorageManager = new StorageManager(context, ASSETS_DATA_NAME, false);
		DataUriAsyncTask task = null;
		// Returns null when no expansion is needed, so callers must check for null.
		if (mStorageManager.getState(context) == StorageManager.PREFERENCE_INIT) {
			task = new DataUriAsyncTask(this,context);
			task.execute();
		}
		return task;
	}

	public static class DataUriAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;
		final DataUriManager manager;

		public DataUriAsyncTask(DataUriManager manager, Context context) {
			super();
			this.manager = manager;
			this.mContext = context;
		}

		@SuppressLint("CommitPrefEdits")
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// False when the expansion failed, so state 1 is not saved and the next start expands
			// again.
			return manager.expandDataAction();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result leaves the stored state untouched.
			if (result) {
				if (Trace.isDebug()) {
					Trace.log(Log.INFO,manager.displayDatas());
				}
				//次回起動時に展開しない
				manager.mStorageManager.setState(mContext, StorageManager.PREFERENCE_BOOTED);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
