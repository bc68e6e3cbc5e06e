/*
 * Receives Firebase Cloud Messaging pushes and turns the "message" entry of each data payload into
 * a system notification that opens BladeActivity. onMessageReceived hands the message to
 * showNotification, which first checks a boolean in the app's private SharedPreferences and drops
 * the message when it is off. Below Android O the notification is built and posted here; from O
 * onward it is handed to NotificationHelper.
 */
package jp.co.evbelio.wol.fcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.notification.NotificationHelper;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

public class FCMMessagingService extends FirebaseMessagingService {


    // プッシュ通知の設定を取得（未設定なら有効）
    private boolean isPushNotificationEnabled(Context context)
    {
        // Both the preferences file name and the key come from string resources, so whatever
        // screen writes this switch must use the same two resources for it to take effect.
        String name = context.getString(R.string.prefs_app_name);
        String key  = context.getString(R.string.prefs_option_push_notification_key);

        SharedPreferences prefs = context.getSharedPreferences( name, Activity.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }


    // Notification
    private void showNotification( RemoteMessage remoteMessage )
    {
        //Activityの呼び出し
        Intent baseIntent = new Intent(this, BladeActivity.class);

        // CLEAR_TOP makes a tap reuse an existing BladeActivity on the stack, closing the
        // activities above it; this intent reaches only the Android O and later branch.
        baseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if( !isPushNotificationEnabled( this ) )
        {
            return;
        }
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later when targeting
        // that level.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent( this, BladeActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android O, so older devices use the channel-less
        // builder here while newer ones go through NotificationHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Trace.log(Log.DEBUG, "FCMMessagingService called Build.VERSION.SDK_INT < Build.VERSION_CODES.O");

            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentIntent(contentIntent);
            builder.setTicker(getString(R.string.app_name));                     //ステータスバーに表示されるユーザーへのお知らせ
            builder.setSmallIcon(R.drawable.ic_launcher);                           //アイコンをセット
            builder.setContentTitle(getString(R.string.app_name));                     //1行目の通知内容
            builder.setContentText(remoteMessage.getData().get("message"));           //2行目の通知内容
            builder.setLargeIcon(largeIcon);                                         //アイコンに表示するイメージ
            builder.setWhen(System.currentTimeMillis());                        //通知が来た時間
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setAutoCancel(true);                                             //タッチしたら消える

            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE );
            // The fixed id 1 means each new push replaces the previous notification instead of
            // stacking a new one.
            manager.notify(1, builder.build());

        } else {

            Trace.log(Log.DEBUG, "FCMMessagingService called Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
            Trace.log(Log.DEBUG, "Firebase message: "+remoteMessage.getData().get("message"));

            NotificationHelper notificationHelper = new NotificationHelper( this );

            // When the data payload has no "message" entry, null is passed as the body text.
            notificationHelper.showNotification( baseIntent,  getString(R.string.app_name), remoteMessage.getData().get("message"));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }
}
