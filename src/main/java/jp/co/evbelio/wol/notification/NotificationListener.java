package jp.co.evbelio.wol.notification;

/**
 * 通知モジュールが実行された時の通知リスナークラス
 */
public interface NotificationListener {
    // 成功時
    void onNotificationSuccess();

    // 失敗時
    void onNotificationFail();
}
