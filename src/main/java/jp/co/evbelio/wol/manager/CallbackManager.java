/*
 * Calls a named JavaScript function in the registered WebView by loading a "javascript:" URL on
 * the activity's UI thread. init must register both activity and WebView first, or calls are
 * logged and dropped. Optional params travel as one string argument, escaped by escapeJsString so
 * they cannot end the quoted literal. Each queued call is skipped if ConfigManager reports that
 * app shutdown was requested by the time it runs.
 */
package jp.co.evbelio.wol.manager;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

/**
 * Javascriptのコールバックを補助するクラス
 * 
 */
public class CallbackManager {

    private static CallbackManager sSingleton = null;

    public static CallbackManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new CallbackManager();
        }
        return sSingleton;
    }

    private BladeActivity mbladeActivity = null;
    private WebView mbladeWebView = null;

    /** Javascriptの関数を呼び出します */
    public void execJsCallback(final String jsCallback, final String params) {
        if (mbladeActivity == null || mbladeWebView == null) {
            Trace.log(Log.INFO, "activity or webview is null!!");
            return;
        }

        if (jsCallback == null) {
            Trace.log(Log.INFO, "jsCallback is null");
            return;
        }
        
        // An empty function name is logged as an error and nothing is queued.
        if("".equals(jsCallback) || jsCallback.length() == 0) {
            Trace.log(Log.ERROR, "jsCallback is no function");
            return;
        }

        Trace.log(Log.DEBUG, jsCallback + ", " + params);

        //画面遷移の途中などで同期的にコールバックが呼ばれた場合、一瞬だけレイアウトがおかしくなる
        //場合あり、UIスレッドでコールバックを呼ぶようにする
        mbladeActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                //アプリは終了中のため処理を無視
                if (ConfigManager.getInstance().isAppDestroyed()) {
                    return;
                }

                //正常動作
                if(params != null && !(params.length() == 0)) {
                    mbladeWebView.loadUrl(String.format("javascript:%s('%s')", jsCallback, escapeJsString(params)));
                }else{
                    mbladeWebView.loadUrl(String.format("javascript:%s()", jsCallback));
                }
                
                //WebView強制リフレッシュ
                mbladeWebView.requestFocus(View.FOCUS_DOWN);
                // The logged text shows the function name only, without params.
                Trace.log(Log.DEBUG, String.format("javascript:%s()", jsCallback));
            }});
    }

    /** 各Activityを登録します */
    public void init(BladeActivity activity, WebView webview) {
        mbladeActivity = activity;
        mbladeWebView = webview;
    }

    /** 文字列をJavascriptの文字列リテラル内で使える形に変換します */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads the hex to four digits. For '-' (0x2d), "2d" becomes "002d".
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
