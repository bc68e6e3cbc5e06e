package jp.co.evbelio.wol.gcm;

/**
 * 通知時刻・メッセージ情報
 */
public class NotificationItem {

	/** 時 */
	private int mHour;
	/** 分 */
	private int mMinute;
	/** 曜日 */
	private int mWeekly;
	/** メッセージ */
	private String mMessage;

	/**
	 * コンストラクタ
	 *
	 * @param hour
	 *            時
	 * @param minute
	 *            分
	 * @param weekly
	 *            曜日
	 * @param msg
	 *            メッセージ
	 */
	public NotificationItem(int hour, int minute, int weekly, String msg) {
		mHour = hour;
		mMinute = minute;
		// weekly is the starting bit mask that setWeekly adds to.
		mWeekly = weekly;
		mMessage = msg;
	}

	/**
	 * 通知時刻・メッセージ情報を返します。<br />
	 * 時を返します。
	 *
	 * @return 時
	 */
	public int getHour() {
		return mHour;
	}

	/**
	 * 通知時刻・メッセージ情報を返します。<br />
	 * メッセージを返します。
	 *
	 * @return メッセージ
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * 通知時刻・メッセージ情報を返します。<br />
	 * 分を返します。
	 *
	 * @return 分
	 */
	public int getMinute() {
		return mMinute;
	}

	/**
	 * 通知時刻・メッセージ情報を返します。<br />
	 * 曜日を返します。
	 *
	 * @return 曜日
	 */
	public int getWeekly() {
		return mWeekly;
	}

	/**
	 * 曜日を設定します。
	 *
	 * @param weekly
	 *            曜日 ( sun, mon, tue, wed, thu, fri, sat )
	 */
	public void setWeekly(String weekly) {
		// 複数指定することで毎日也曜日の纏めて通知などが可能
		if (weekly.equals("sun")) {
			// Each day sets its own bit, from sun 0x01 to sat 0x40, and bits only accumulate:
			// "mon" then "wed" gives 0x02 | 0x08 = 0x0A. An unrecognised name leaves the mask
			// unchanged, and a null name throws.
			mWeekly |= BladeNotificationService.WEEKLY_SUNDAY;
		} else if (weekly.equals("mon")) {
			mWeekly |= BladeNotificationService.WEEKLY_MONDAY;
		} else if (weekly.equals("tue")) {
			mWeekly |= BladeNotificationService.WEEKLY_TUESDAY;
		} else if (weekly.equals("wed")) {
			mWeekly |= BladeNotificationService.WEEKLY_WEDNESDAY;
		} else if (weekly.equals("thu")) {
			mWeekly |= BladeNotificationService.WEEKLY_THURSDAY;
		} else if (weekly.equals("fri")) {
			mWeekly |= BladeNotificationService.WEEKLY_FRIDAY;
		} else if (weekly.equals("sat")) {
			mWeekly |= BladeNotificationService.WEEKLY_SATURDAY;
		}
	}
}
