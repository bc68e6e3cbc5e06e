/*
 * Shows a message dialog even while the device is locked. On creation it wakes the display for up
 * to 20 seconds and lets the window appear over the keyguard. It then passes the intent's "msg"
 * extra to an AlertDialogFragment under the "message" key.
 */
package jp.co.evbelio.wol.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.co.evbelio.wol.fragment.AlertDialogFragment;

/**
 * ディスプレイOFF時動作用アクティビティ.
 */
public class NotificationActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //wakeLock取得
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// ON_AFTER_RELEASE keeps the screen lit briefly after release; the 20000 ms timeout passed
    	// to acquire is what ends this lock.
    	PowerManager.WakeLock wakeLock = manager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,
                "disableLock");

        //20秒間保持
        wakeLock.acquire(20000);

        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // If the intent has no "msg" extra, a null message is passed to the dialog unchanged.
        Intent intent = getIntent();

        //メッセージテキスト
        String message = intent.getStringExtra("msg");

        //AlertDialog表示
        AlertDialogFragment dialog = new AlertDialogFragment();
        //アクティビティ → DialogFragment文字列引き渡し
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        // On a re-creation the fragment manager brings back the dialog already shown.
        if (savedInstanceState == null) {
            dialog.show(getSupportFragmentManager(), "notice_dialog");
        }
    }
}
