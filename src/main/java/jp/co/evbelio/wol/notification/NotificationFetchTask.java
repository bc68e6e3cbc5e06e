/*
 * Fetches notification settings from the server on a background thread and schedules a local alarm
 * notification for each entry. doInBackground posts to the URL passed as the first parameter and
 * passes the body through ArcFourCipher with the shared key from RsaKeyManager. It saves the JSON
 * text in the default SharedPreferences and schedules one alarm for each object entry that has a
 * message and a nonzero interval. The Integer result is 0 on success and null on any failure, and
 * onPostExecute turns it into the listener's success or fail callback on the main thread.
 */
package jp.co.evbelio.wol.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.crypto.ArcFourCipher;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.gcm.BladeNotificationReceiver;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知（AlarmManager）設定のリクエストを発行クラス
 */
public class NotificationFetchTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Taken from params[0] when the task runs; a null value there counts as failure.
     */
    private String url;
    private Context context;
    /**
     * Optional; onPostExecute checks it for null before each callback.
     */
    private NotificationListener listener;

    public NotificationFetchTask(Context context, NotificationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 指定時刻にシステムから通知を発行するよう、AlarmManagerに登録するメソッド
     *
     * @param milliSecond 発行する時刻（ミリ秒）
     * @param message     発行時のメッセージ
     */
    private void scheduleNotification(long milliSecond, String message) {

        // Builds a broadcast to BladeNotificationReceiver carrying the app name as title plus the
        // message, then sets an alarm for the wall-clock time milliSecond. Exceptions from the
        // alarm service are swallowed, so a failed alarm is not reported to the caller.
        Intent intent = new Intent(context, BladeNotificationReceiver.class);
        // The message is also the intent type. PendingIntent matching compares the type but not
        // the extras, so each distinct message gets its own alarm, and a second entry with the
        // same message replaces the earlier alarm.
        intent.setType(message);
        intent.setAction(BladeNotificationService.NOTIFICATION_ACTION);
        intent.putExtra(context.getString(R.string.notification_title), context.getString(R.string.app_name));
        intent.putExtra(context.getString(R.string.notification_message), message);

        // 第４引数に「PendingIntent.FLAG_UPDATE_CURRENT」を明示して上書きする
        PendingIntent pendingIntent;
        // From S on, every PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //バージョンがS以降の場合
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            //バージョンがSよりも古い場合
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set with an equal
            // PendingIntent replaces any alarm already set for it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, milliSecond, pendingIntent);
        } catch (Exception e) {
            //なにもしない
        }
    }


    @Override
    protected Integer doInBackground(String... params) {
        // Every exit except the final return 0 yields null, which onPostExecute reports as
        // failure. That covers a missing context or URL, a null response, an empty [] body, and
        // crypto, JSON, API or I/O errors.
        BladeApiClient apiClient = null;
        try {
            this.url = params[0];
            if (this.context != null && this.url != null) {
                apiClient = new BladeApiClient(context);
                HttpResponse response = apiClient.post(url, null);
                if (response == null) {
                    return null;
                }
                // The body bytes go through ArcFourCipher.encrypt with the shared key to get the
                // plain JSON text, which is read as UTF-8.
                try {
                    //レスポンスを復号
                    byte[] decrypted = ArcFourCipher.encrypt(EntityUtils.toByteArray(response.getEntity()),
                            RsaKeyManager.getInstance().getSharedKey());
                    String jsonString = new String(decrypted, "UTF-8");
                    // An empty JSON array means there are no settings; it is treated as failure
                    // and nothing is saved.
                    if ("[]".equals(jsonString)) {
                        return null;
                    } else {
                        //レスポンスを保存
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        // The text is saved before it is parsed, so a body that then fails to
                        // parse is still stored under blade_notification. commit writes
                        // synchronously, which this background thread allows.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("blade_notification", jsonString);
                        editor.commit();

                        // JSON文字列をパース
                        JSONObject json = new JSONObject(jsonString);
                        // 通知設定を取得
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();

                            // Only object values count as entries, and other top-level values are
                            // skipped. An entry such as {"message":"Hi","interval":3600} yields an
                            // alarm one hour from now.
                            if (json.get(key) instanceof JSONObject) {
                                JSONObject element = json.getJSONObject(key);

                                String message = null;
                                if (!element.isNull("message")) {
                                    message = element.getString("message");
                                }
                                // A missing or null interval stays 0 and a missing message stays
                                // null, and either one skips the entry. A non-numeric interval
                                // throws JSONException, which ends the task as a failure while
                                // alarms already set remain.
                                int interval = 0;
                                if (!element.isNull("interval")) {
                                    interval = element.getInt("interval");
                                }
                                // メッセージとインターバルそれぞれの情報が存在しなければここで無視。次のjsonElementへ
                                if (message == null || interval == 0) {
                                    continue;
                                }
                                // カレンダを作成して現在時間にインターバル(秒)を加算する
                                Calendar calendar = Calendar.getInstance();
                                // The interval is in seconds: 90 moves the time forward by 90000
                                // ms.
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                calendar.add(Calendar.SECOND, interval);
                                // Alarmを設定
                                scheduleNotification(calendar.getTimeInMillis(), message);
                            }
                        }
                    }
                } catch (CryptoException e) {
                    Trace.log(Log.ERROR, "", e);
                    return null;
                } catch (JSONException e) {
                    Trace.log(Log.ERROR, "", e);
                    return null;
                }
            } else {
                return null;
            }
        } catch (BladeApiException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns, so a client that was created
            // is always shut down.
            if (apiClient != null) {
                apiClient.shutdownHttpAPI();
            }
        }
        // Reached only after every entry has been handled; 0 marks success.
        return 0;
    }


    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground; a null result means failure.
        if (result == null) {
            if (listener != null) {
                listener.onNotificationFail();
            }
        } else {
            if (listener != null) {
                listener.onNotificationSuccess();
            }
        }
    }

}
