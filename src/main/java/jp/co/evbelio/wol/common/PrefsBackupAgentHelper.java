/*
 * Registers the app's main shared-preferences file, named by a string resource, with Android's
 * backup system. onCreate adds a SharedPreferencesBackupHelper for it under a key also read from
 * resources.
 */
package jp.co.evbelio.wol.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import jp.co.evbelio.wol.resource.R;

public class PrefsBackupAgentHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
		Context context = getApplicationContext();
		// バックアップ対象のshared preferencesを指定
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, context.getString(R.string.prefs_app_name));
		addHelper(context.getString(R.string.prefs_backup_key), helper);
	}
}
