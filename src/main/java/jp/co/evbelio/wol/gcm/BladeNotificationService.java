/*
 * Rebuilds the weekly notification alarms from preferences on a worker thread started when the
 * service is created, then stops itself. Each run first cancels every alarm recorded in the alarm
 * preferences file and clears that file. It then schedules, for each of up to five enabled
 * notification data sets, one alarm per enabled weekday through settingWakeupDay. Each trigger
 * time is recorded under a running index key, and the total count is written last; the next
 * cleanup uses both to rebuild and cancel the same PendingIntents. The alarms fire
 * BladeNotificationReceiver.
 */
package jp.co.evbelio.wol.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Calendar;

import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

/**
 * バックグラウンドService
 *
 */
public class BladeNotificationService extends Service {
	/**
	 * Bit i of the data-set mask enables data set i + 1, matching 1 << i in the worker loop, which
	 * runs ALARM_LOOPCOUNT times.
	 */
	public static final int    NOTICE_DATA1_ON     = 0x0000_0001;
	public static final int    NOTICE_DATA2_ON     = 0x0000_0002;
	public static final int    NOTICE_DATA3_ON     = 0x0000_0004;
	public static final int    NOTICE_DATA4_ON     = 0x0000_0008;
	public static final int    NOTICE_DATA5_ON     = 0x0000_0010;
	public static final int    ALARM_LOOPCOUNT     = 5;

	/**
	 * Bit i of the weekday mask maps to Calendar.SUNDAY + i, e.g. 0x22 (MONDAY | FRIDAY) schedules
	 * Monday and Friday.
	 */
	public static final int    WEEKLY_SUNDAY       = 0x0000_0001;
	public static final int    WEEKLY_MONDAY       = 0x0000_0002;
	public static final int    WEEKLY_TUESDAY      = 0x0000_0004;
	public static final int    WEEKLY_WEDNESDAY    = 0x0000_0008;
	public static final int    WEEKLY_THURSDAY     = 0x0000_0010;
	public static final int    WEEKLY_FRIDAY       = 0x0000_0020;
	public static final int    WEEKLY_SATURDAY     = 0x0000_0040;
	/**
	 * Set on every alarm intent and checked by the receiver to tell alarms apart from boot
	 * broadcasts.
	 */
	public static final String NOTIFICATION_ACTION = "com.wol.action.BLADE_NOTIFICATION_RECEIVER";

	/**
	 * Number of alarms set so far in this run, which is also the next index key in the alarm
	 * preferences.
	 */
	private long  mSettingAlarm = 0;
	private SharedPreferences pref_Alarm;
	private SharedPreferences.Editor pref_AlarmEditer;

	/**
	 * Finds the next occurrence of weekday week (Calendar.SUNDAY to SATURDAY) at the stored hour
	 * and minute, sets an alarm for it and returns that time in milliseconds.
	 */
	private long settingWakeupDay(SharedPreferences pref, int week) {
		long millisec = 0;

		String title= pref.getString(getString(R.string.pref_notice_title_key), "");
		String message= pref.getString(getString(R.string.pref_notice_message_key), "");
		int hour= pref.getInt(getString(R.string.pref_notice_hour_key), 0);
		int minute= pref.getInt(getString(R.string.pref_notice_minue_key), 0);

		Trace.log(Log.DEBUG, "settingWakeupDay: " + week);
		Calendar calendar = Calendar.getInstance();
		String[] weekname = {"SUN", "MON", "TUS", "WED", "THU", "FRI", "SAT"};

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteOfDay = calendar.get(Calendar.MINUTE);

		// Example: today Tuesday (3) and target Friday (6) add 3 days; today Friday (6) and target
		// Tuesday (3) add 3 - 6 + 7 = 4 days.
		if (dayOfWeek < week) {
			calendar.add(Calendar.DAY_OF_MONTH, week - dayOfWeek);
		} else if(dayOfWeek > week) {
			calendar.add(Calendar.DAY_OF_MONTH, week - dayOfWeek + 7);
		} else { 
			// Same weekday: a time already past moves one week ahead, while the current hour and
			// minute stays today.
			if(hourOfDay > hour) {
				calendar.add(Calendar.DAY_OF_MONTH, 7);
			} else if(hourOfDay == hour) {
				if(minuteOfDay > minute) {
					calendar.add(Calendar.DAY_OF_MONTH, 7);
				}
			}
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		// DAY_OF_WEEK runs from 1 to 7, so subtracting 1 indexes weekname.
		Trace.log(Log.DEBUG, "Set " + String.valueOf(hour) + ":" + String.valueOf(minute) + " " + weekname[(calendar.get(Calendar.DAY_OF_WEEK) - 1)]);
		millisec = calendar.getTimeInMillis();
		
		Intent intent = new Intent(this, BladeNotificationReceiver.class);
		// PendingIntent matching compares the type but not extras, so using the trigger time as
		// type keeps each alarm distinct despite the shared request code 0. It also lets
		// settingWakeupClean rebuild an equal intent to cancel it.
		intent.setType(Long.toString(millisec));
		Trace.log(Log.DEBUG, "millisec" + Long.toString(millisec));
		intent.setAction(NOTIFICATION_ACTION);
		// These extra keys are the string resources the receiver reads back for title and message.
		intent.putExtra(getString(R.string.notification_title), title);
		intent.putExtra(getString(R.string.notification_message), message);
		PendingIntent contentIntent;
		// From Android 12 (S) on, a mutability flag is required.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// PendingIntent.FLAG_UPDATE_CURRENT と PendingIntent.FLAG_IMMUTABLE を渡す
			contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
			// this title and message.
			contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		//タイマーをセット
		try {
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at the wall-clock time; any exception here is swallowed,
			// so the time is still returned and recorded.
			am.set(AlarmManager.RTC_WAKEUP, millisec, contentIntent);
		} catch (Exception e) {

		}
		return millisec;
	}

	/**
	 * Reads one data set's weekday mask and schedules each enabled day. Each trigger time is
	 * recorded under key mSettingAlarm, which is then incremented; e.g. with two alarms already
	 * recorded, the next goes under "2". Always returns 0.
	 */
	private int settingWakeupWeekly(SharedPreferences pref_set) {
		int weeklyNum = pref_set.getInt(getString(R.string.pref_notice_weekly_key), 0);
		long result;

		pref_Alarm = getSharedPreferences(getString(R.string.pref_notification), Context.MODE_PRIVATE);
		pref_AlarmEditer = pref_Alarm.edit();

		Trace.log(Log.DEBUG, "settingWakeupWeekly" + " data: " + weeklyNum);

		for (int i = 0; i < 7; i++) {
			if ((weeklyNum & (1 << i)) != 0) {
				result = settingWakeupDay(pref_set, Calendar.SUNDAY + i);
				Trace.log(Log.DEBUG, "i: " + Integer.toString(i) + "count:  ");
				pref_AlarmEditer.putString(Long.toString(mSettingAlarm),Long.toString(result));
				mSettingAlarm++;
			}
		}
		// commit writes synchronously, which is acceptable on the worker thread.
		pref_AlarmEditer.commit();
		return 0;
	}

	/**
	 * Reads the stored count and rebuilds each recorded alarm intent with the same action and type
	 * to cancel it, then clears the whole file, count included. With no stored count, nothing is
	 * cancelled.
	 */
	private int settingWakeupClean() {
		long alarmcount = 0;
		pref_Alarm = getSharedPreferences(getString(R.string.pref_notification), Context.MODE_PRIVATE);
		pref_AlarmEditer = pref_Alarm.edit();

		mSettingAlarm = pref_Alarm.getLong(getString(R.string.pref_notice_setting_num_key), 0);
		Trace.log(Log.DEBUG, "settingWakeupClean: " + mSettingAlarm);

		alarmcount = mSettingAlarm;
		for (int i = 0; i < alarmcount; i++) {
			String alarmTime = pref_Alarm.getString(Integer.toString(i),"");
			Trace.log(Log.DEBUG, "alarmTime: " + i + ":" + alarmTime);

			Intent intent = new Intent(this, BladeNotificationReceiver.class);
			// Must equal the type set in settingWakeupDay, or the rebuilt PendingIntent does not
			// match and the alarm stays set.
			intent.setType(alarmTime);
			intent.setAction(NOTIFICATION_ACTION);
			PendingIntent contentIntent;
			int flag= 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				contentIntent = PendingIntent.getBroadcast(this, 0, intent, flag);
			} else {
				flag = PendingIntent.FLAG_UPDATE_CURRENT;
				contentIntent = PendingIntent.getBroadcast(this, 0, intent, flag);
			}
			try {
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				am.cancel(contentIntent);
			} catch (Exception e) {
			}
		}

		// Clearing drops both the index keys and the count, so the following scheduling starts its
		// indices at 0 again.
		pref_AlarmEditer.clear().commit();
		mSettingAlarm = 0;
		return 0;
	}

	/***********************************************
	 **  ワーカー処理
	 **/
	Runnable mWorkerTask = new Runnable() {

		@Override
		public void run() {

			String data_name_key = "";
			// Reset here, reloaded from preferences by the cleanup and set back to 0 at its end.
			mSettingAlarm = 0;

			Trace.log(Log.DEBUG, "setRepeating_start");

			//現在セット済みのアラーム解除
			settingWakeupClean();

			//通知データ取得
			SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
			// Mask of enabled data sets; bit i selects the preferences name stored under
			// pref_notification_key(i + 1), e.g. 0x05 uses keys 1 and 3.
			int num = pref.getInt(getString(R.string.pref_notice_data_num), 0);

			for(int i = 0; i < ALARM_LOOPCOUNT; i++) {
				int dataNum = 1 << i;
				if((num & dataNum) == dataNum) {
					switch(i) {
					case 0:
						data_name_key = pref.getString(getString(R.string.pref_notification_key1), "");
						break;
					case 1:
						data_name_key = pref.getString(getString(R.string.pref_notification_key2), "");
						break;
					case 2:
						data_name_key = pref.getString(getString(R.string.pref_notification_key3), "");
						break;

					case 3:
						data_name_key = pref.getString(getString(R.string.pref_notification_key4), "");
						break;
					case 4:
						data_name_key = pref.getString(getString(R.string.pref_notification_key5), "");
						break;
					}
					Trace.log(Log.DEBUG, "data_name_key : " + data_name_key);
					// Each data set lives in its own preferences file, named by the stored string.
					SharedPreferences pref_set = getSharedPreferences(data_name_key, Context.MODE_PRIVATE);
					settingWakeupWeekly(pref_set);
				}
			}

			pref_Alarm = getSharedPreferences(getString(R.string.pref_notification), Context.MODE_PRIVATE);
			pref_AlarmEditer = pref_Alarm.edit();
			// Written after all days are recorded, because settingWakeupWeekly commits only the
			// index keys and the next cleanup needs this count to find them.
			pref_AlarmEditer.putLong(getString(R.string.pref_notice_setting_num_key),mSettingAlarm );
			pref_AlarmEditer.commit();

			// Stopping from the worker thread ends the service once scheduling is done.
			stopSelf();
			Trace.log(Log.DEBUG, "BladeNotificationService Stop");
		}
	};

	/***************************************************************
	 **  サービスの基本処理
	 **/
	private final IBinder mBinder = new Binder() {
		// Delegates to the default Binder handling; no transactions of its own are defined.
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Work starts in onCreate rather than in a start command, so a start request while the
		// service is still running does not schedule again.
		Thread thread = new Thread(null, mWorkerTask, "BladeNotificationService");
		thread.start();
	}

	@Override
	public void onDestroy() {
	}
}
