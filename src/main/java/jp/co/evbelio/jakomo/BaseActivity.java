package jp.co.evbelio.jakomo;

import android.app.Activity;
import android.content.SharedPreferences;

import jp.co.evbelio.jakomo.jakomo4j.People;

abstract class BaseActivity extends Activity {


	/**
	 * SharedPreference のインスタンスを取得する<br />
	 *
	 * @see Preference
	 * @return SharedPreference のインスタンス
	 */
	protected SharedPreferences getJakomoSharedPreferences() {
		return Preference.getInstance().getPreferences(getApplicationContext());
	}

	/**
	 * 保存されているステータスを更新する
	 *
	 * @param status 更新後のステータス
	 */
	protected void updateStatus(People.Status status) {
		Preference.getInstance().updateStatus(getApplicationContext(), status);
	}

	/**
	 * Preference のインスタンス
	 * @return Preference のインスタンス
	 * @see Preference
	 */
	protected static Preference getPreference() {
		return Preference.getInstance();
	}
}
