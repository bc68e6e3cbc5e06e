/*
 * Holds the background_submenu view, which swallows every touch so the UI behind it gets none, and
 * toggles its visibility. init must run after setContentView and before getInstance, or
 * getInstance throws. Later init calls keep the first instance and its Handler and only swap the
 * view.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import jp.co.evbelio.wol.resource.R;

/**
 * 背景ビューを保持します。
 */
public class BackgroundViewManager {

    private static BackgroundViewManager sInstance = null;
    
    public static BackgroundViewManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Resources is not instantiate yet.");
        }
        return sInstance;
    }

    /**
     * 背景UIへのイベント通知をブロックするViewを初期化します
     * アクティビティでsetContentViewが呼ばれた後に必ず呼び出してください。
     * 
     * @param activity
     */
    public static void init(Activity activity) {
        // 背景の半透明のビューのタッチイベントはブロックする
        View view = activity.findViewById(R.id.background_submenu);
        // Returning true consumes each touch event on the background view.
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // イベントブロック
                return true;
            }});
        
        // A repeat init keeps the Handler created by the first call, so posts still go to that
        // thread's Looper.
        if (sInstance == null) {
            sInstance = new BackgroundViewManager(view);
        }else{
            sInstance.setBackgroundView(view);
        }
    }
    
    private View mBackgroundView;
    private Handler mHandler;
    
    private BackgroundViewManager(View bgview) {
        mBackgroundView = bgview;
        // new Handler() binds to the Looper of the thread running the first init, normally the UI
        // thread, and setVisibility posts run there.
        mHandler = new Handler();
    }

    private void setBackgroundView(View mBackgroundView) {
        this.mBackgroundView = mBackgroundView;
    }
    
    
    /**
     * Safe to call off the UI thread. INVISIBLE hides the view but keeps its layout space.
     */
    public void setVisibility(final boolean visibled){
        //ハンドラを使用してUIスレッドで実行する
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                if (visibled) {
                    mBackgroundView.setVisibility(View.VISIBLE);
                }else{
                    mBackgroundView.setVisibility(View.INVISIBLE);
                }
            }});
    }
}
