/*
 * Creates the app's notification channel and posts a notification that opens BladeActivity when
 * tapped. The constructor registers the channel on O and later, and showNotification posts to the
 * same channel id, so the two strings must stay equal. Every notification is posted with id 1, so
 * a new one replaces the one still shown.
 */
package jp.co.evbelio.wol.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;

/**
 * 通知チャネルの作成と通知の表示を行うクラス
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * The base context passed to the wrapper; it supplies resources, the activity intent and the
     * notification service.
     */
    private Context context;

    private NotificationManager notificationManager;

    /**
     * NotificationHelperクラスのコンストラクタ
     *
     * @param base Contextオブジェクト
     */
    public NotificationHelper(Context base) {
        super(base);
        context = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * NotificationManagerを受け取るためのメソッド
     *
     * @return NotificationManagerのオブジェクト
     */
    private NotificationManager getNotificationManager() {
        // Fetched on first use and cached for later calls.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * 通知チャネルを作成するメソッド
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel() {
        // Creating a channel that already exists keeps its importance as first set, so repeating
        // this on each construction leaves an existing channel as it was.
        NotificationChannel notificationChannel = new NotificationChannel(
                "jp.co.evbelio.wol.commonnotification",
                "Common Notification",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * 通知を表示するメソッド
     *
     * @param notification プッシュ通知などの情報を持ったintent
     * @param title        Notificationのタイトル
     * @param message      Notificationの本文(表示メッセージ)
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void showNotification(Intent notification, String title, String message) {

        Intent activityIntent = new Intent(context, BladeActivity.class);
        // Tapping the notification opens BladeActivity; the immutable flag satisfies the
        // mutability rule that applies from S on.
        PendingIntent pending = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a notification without a valid channel is not shown, so this id must
            // match the one used in createChannel.
            builder.setChannelId("jp.co.evbelio.wol.commonnotification");
        }
        builder.setContentIntent(pending);
        // 通知のTickerに表示される文言を設定します。
        builder.setTicker(context.getString(R.string.app_name));
        // 小アイコン
        builder.setSmallIcon(R.drawable.ic_launcher);
        // ドロワーに表示されるタイトル
        builder.setContentTitle(title);
        // ドロワーに表示されるメッセージ本文
        builder.setContentText(message);
        // ラージアイコン
        builder.setLargeIcon(icon);
        // Notificationが生成された時間(ミリ秒)を設定します。
        builder.setWhen(System.currentTimeMillis());

        // 通知音を鳴らす
        builder.setDefaults(Notification.DEFAULT_SOUND);
        //通知をタップすると自動的に消去されます。
        builder.setAutoCancel(true);

        //通知実行
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each call replaces the previous notification instead of adding
        // another; auto-cancel removes it once it is tapped.
        manager.notify(1, builder.build());
    }

}
