/*
 * Builds and shows AlertDialogs on the Activity given to init. getInstance throws until init has
 * run, and each init replaces the instance, so later dialogs attach to the newest activity. The
 * two showDialog overloads give cancelable OK dialogs that leave the activity running. Each other
 * dialog is non-cancelable and finishes the activity from every button, sometimes after first
 * opening the store page or the maintenance URL.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.co.evbelio.wol.resource.R;

/**
 *ダイアログ管理のためのクラス
 *
 */
public class DialogManager {

    private static DialogManager sInstance;

    /** スタティックインスタンス取得 */
    public static DialogManager getInstance(){
        if(sInstance == null){
            throw new RuntimeException(
                    "call init() before getInstance.");
        }
        return sInstance;
    }

    /**
     * Replaces any earlier instance, so the previous activity is no longer used for dialogs.
     */
    public static void init(Activity activity){
        sInstance = new DialogManager(activity);
    }

    private Activity mActivity;

    /**
     *コンストラクタ
     */
    private DialogManager(Activity activity){
        mActivity = activity;
    }


    /**
     *ダイアログ表示
     *@param title タイトル
     *@param message 本文
     */
    public void showDialog(String title,String message){

        // Left cancelable by default, so back or an outside tap also dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_launcher);
        // A null listener makes OK only dismiss the dialog.
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    public void showInvalidLocalTimeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.initialize_error_time);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(
                R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
        // Non-cancelable, so back and outside taps do nothing and the button, which finishes the
        // activity, is the only way out.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     *メンテナンス発生時に動きを固めるためのダイアログ表示
     */
    public void showMaintenanceDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.error_maintenance);
        builder.setIcon(R.drawable.ic_launcher);

        // メンテナンスURLがnullである場合は、アプリを閉じるのみ
        if (CertifyManager.getMaintenanceUrl() == null) {
            builder.setPositiveButton(
                    R.string.button_close,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    });
        }
        // メンテナンスURLが存在する場合は、ボタンを切り替え
        else {
            builder.setPositiveButton(
                    R.string.button_maintenance,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ブラウザを立ち上げてアプリケーション終了
                            Uri uri = Uri.parse(CertifyManager.getMaintenanceUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            // startActivity comes before finish so the browser opens and only then
                            // this activity closes.
                            mActivity.finish();
                        }
                    });
            builder.setNegativeButton(
                    R.string.button_close,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    });
        }
        builder.setCancelable(false);
        builder.create().show();
    }

    public void showNetworkErrorDialog(String errorMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title);
        // Unlike the other error dialogs, the message here is a ready string rather than a
        // resource id.
        builder.setMessage(errorMessage);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(
                R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     *必須アップデート時にマーケットへ誘導してアプリを閉じるダイアログ
     */
    public void showRequireUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.initialize_error_require_update);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(
                R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);

                        // マーケットに飛ばして強制的にアプリを閉じる
                        mActivity.finish();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    public void showTerminationDialog(int stringId) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.error_title);
        // stringId is a string resource id used as the message body.
        builder.setMessage(stringId);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(
        		R.string.button_close,
                new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();						
					}
                });
        builder.setCancelable(false);
        builder.create().show();
    
    }
    
    /**
     *OKボタンのみのダイアログ
     */
    public void showDialog(String title,
            String message,
            DialogInterface.OnClickListener listener){

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_launcher);
        // The caller's listener handles OK. A null listener just dismisses, and the dialog stays
        // cancelable.
        builder.setPositiveButton("OK", listener);
        builder.create().show();
    }
}
