package jp.co.evbelio.wol.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * ブレイドゲーム用Webフラグメント。<br/>
 * ゲーム画面を表示するWebViewを管理する。
 *
 */
public class BladeWebFragment extends Fragment {

    /** WebView ベース幅 */
    private final int WEBVIEW_CONTENT_BASE_WIDTH = 321;

    /** WebView タイムアウト(ms) */
    private final int WEBVIEW_TIMEOUT_MILLIS = 180000;

    /** 再ズーム対象機種リスト */
    private final String[] WEBVIEW_REZOOM_DEVICE_LIST = {
        "SC-05D", "GT-N7000", "SGH-T879", "SGH-I717", "GT-I9220", "SC-01E", "N-07D"
    };

    /**
     * Application context captured in onCreate; the client callbacks and the layer-type timer
     * check it for null along with mWebView before they touch the view.
     */
    private Context context;
    
    /** WebView */
    private WebView mWebView;
    /** 読込失敗フラグ */
    private boolean mIsFailure = false;
    /** making通信状態フラグ */
    private boolean mMakingCalled = false;

    /** WebView表示フラグ */
    private boolean mLoaded = false;

    /** ハンドラ */
    private Handler mHandler = new Handler();

    /** ランナブル */
    private Runnable mRunnable = null;

    /** WebViewスケール値 */
    private int mZoomScale;

    /** 再リサイズ要求フラグ */
    private boolean mNeedsReloading = false;

    /** タイマー */
    private Timer mTimer = null;

    /** JavaScriptに公開するJavaオブジェクト */
    private BladeJavascriptInterface mJavascriptInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is not tied to the activity's lifecycle, so the layer-type
        // helpers can be handed it from the client and from the timer.
        context = getActivity().getApplicationContext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the layout is inflated here; the WebView itself is looked up through the activity
        // in onViewCreated.
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    /**
     * WebView生成スケール値算出
     *
     * @return 算出スケール値
     */
    private int calculateScale() {
        // Result is the zoom in percent that makes the 321-unit content base width fill the target
        // width. It is computed in float and truncated to int at the end. Example: densityDpi 320
        // and webLayoutWidth 640 gives 320/160 = 2.0, ×321 = 642, /640 ≈ 1.003, ×100 → 100.
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //Webデータの表示幅
        int webLayoutWidth = ((BladeActivity)getActivity()).getWebLayoutWidth();

        // 表示幅に合致する倍率を算出 : -1（表示領域が指定されていない場合）
        // density = dpi/160です。dpi = (px x 160) / dp
        if (webLayoutWidth!=-1) {
            // A webLayoutWidth of -1 means no display area was set, so the else branch uses the
            // full screen width instead. For example, 320 dpi on a 720 px wide screen gives
            // 642/720×100 ≈ 89.
            return (int)(1f * metrics.densityDpi / 160f * WEBVIEW_CONTENT_BASE_WIDTH / webLayoutWidth * 100);
        } else {
            return (int)(1f * metrics.densityDpi / 160f * WEBVIEW_CONTENT_BASE_WIDTH / metrics.widthPixels * 100);
        }
    }

    /**
     * WebViewクライアント生成
     *
     * @return WebViewClientオブジェクト
     */
    private WebViewClient createWebViewClient() {
        // Every page load of the game view passes through this client. onPageStarted shows the
        // loading overlay and arms the timeout, onPageFinished hides the overlay and advances
        // certification, and onReceivedError marks the load as failed.
        return new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                // This is the base URL of the blank page loaded in onViewCreated. Returning early
                // keeps that placeholder hidden and skips the timer, the certification steps and
                // the overlay.
                final String NONE_LOADINGDATA_PARAM = "http://gameinit/";
                if(NONE_LOADINGDATA_PARAM.equals(url)){
                    view.setVisibility(View.GONE);
                    return;
                }

                if(mWebView != null && context != null) {
                    // レイヤータイプ設定
                    BladeUtility.setLayerTypeSetting(mWebView, context);
                }

                try {
                    // 30秒に一度レイヤータイプを再設定するタイマーを作成する
                    if(mTimer == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(mWebView != null && context != null) {
                                    // TimerTask runs on the timer's own thread, so the layer-type
                                    // reset is posted through mHandler, which is bound to the
                                    // thread that created the fragment.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            // This is checked again because onDestroy may null
                                            // mWebView between the timer tick and the posted
                                            // runnable.
                                            if(mWebView != null && context != null) {
                                                BladeUtility.resetLayerTypeSetting(mWebView, context);
                                            }
                                        }
                                    });
                                }else {
                                    // Once onDestroy has cleared mWebView, the next tick cancels
                                    // the timer, which stops the periodic resets.
                                    mTimer.cancel();
                                }
                            }
                        }, (30 * 1000), (30 * 1000));
                    }
                } catch(Exception e) {
                    // If scheduling fails, the timer is cancelled. mTimer stays non-null, so later
                    // page finishes do not try to create it again.
                    if(mTimer != null) {
                        mTimer.cancel();
                    }
                }

                // Webデータ読込完了
                mLoaded = true;

                // 再リサイズ要求
                mNeedsReloading = true;

                // mIsFailure is set by onReceivedError or setFailureReceived, so a failed load
                // finishes with the view hidden.
                if(mIsFailure) {
                    // 読み込み失敗
                    view.setVisibility(View.GONE);
                } else {
                    // 読み込み成功
                    view.setVisibility(View.VISIBLE);
                    view.requestFocus(View.FOCUS_DOWN);
                }

                BladeActivity act = ((BladeActivity)getActivity());
                if(act != null){
                    // 認証処理中 -> 認証済みに
                    if(act.getCertification() == 1){
                        act.setCertification(2);
                    }

                    // 未認証 -> 認証処理中に
                    // ローディング画面を消さない
                    if(act.getCertification() == 0){
                        act.setCertification(1);
                    }else{
                        // Reached at certification 1 or 2, so the overlay is only hidden once the
                        // first post-reset page has finished.
                        LoadingViewManager.getInstance().setVisibility(View.INVISIBLE, false);
                    }
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Trace.log(Log.DEBUG, "pageStarted URL: " + url);

                // The placeholder page gets none of the per-navigation handling below: no overlay,
                // no timeout and no SWF stop.
                final String NONE_LOADINGDATA_PARAM = "http://gameinit/";
                if(NONE_LOADINGDATA_PARAM.equals(url)){
                    return;
                }

                // ハードウェアアクセラレーション無効
                BladeUtility.setLayerTypeNone(mWebView);
                // On Android 4.1–4.3 the zoom is reset to 100% at each page start. mZoomScale is
                // applied again by the picture listener after onPageFinished sets mNeedsReloading.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    resizeWebView(view, 100);
                }

                // OnTouchListenerを外す
                mWebView.setOnTouchListener(null);

                // スクリプトインターフェイス再設定
                mWebView.removeJavascriptInterface("jsinterface");
                // The bridge is removed and re-added on every navigation, always reusing the
                // single instance created in onViewCreated.
                mWebView.addJavascriptInterface(mJavascriptInterface, "jsinterface");

                // making通信の場合には、ローディング画面を消さないでそのまま通信し続けてもらう
                if (mMakingCalled) {
                    // While a "making" load is in flight, the overlay and timeout steps are
                    // skipped. The flag clears when a URL ending in "making" starts, and
                    // LoadingViewManager is told. After that, later navigations take the normal
                    // branch.
                    if (url.endsWith("making")) {
                        mMakingCalled = false;
                        LoadingViewManager.getInstance().setMaking(mMakingCalled);
                    }
                } else {

                    try {
                        // For URLs ending in "TIPS", every query parameter name containing the
                        // tips keyword is passed to setTips. Parse errors are logged, and the
                        // overlay is still shown afterwards.
                        if (url != null && url.endsWith("TIPS")) {
                            List<NameValuePair> params;
                            params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                            for (NameValuePair param : params) {
                                String name = param.getName();
                                String keyword = LoadingViewManager.getInstance().getTipsKeyword();
                                if (keyword != null && keyword.length() != 0 && name.indexOf(keyword) != -1)  {
                                    LoadingViewManager.getInstance().setTips(name);
                                }
                            }
                        }
                    } catch (final IllegalArgumentException e) {
                        Trace.log(Log.ERROR, "", e);
                    } catch (URISyntaxException e) {
                        Trace.log(Log.ERROR, "", e);
                    }
                    // ローディング画面を表示する
                    LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);
                    ((BladeActivity)getActivity()).closeHistory();

                    // SWF停止
                    if (!"http://foo/".equals(url)) {
                        Trace.log(Log.DEBUG, "web fragment stop swf");
                        ((BladeActivity)getActivity()).StopSwf(0);
                    }

                    ((BladeActivity)getActivity()).changeMenu(true);

                    // WebView読み込み成否
                    mLoaded = false;

                    // Cancelling the previous timeout here keeps at most one timeout pending per
                    // navigation.
                    if(mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                        mRunnable = null;
                    }

                    // After WEBVIEW_TIMEOUT_MILLIS (180 000 ms, three minutes), if no
                    // onPageFinished has set mLoaded, this hides the overlay and shows the timeout
                    // dialog. It does nothing once the activity is gone or finishing.
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            BladeActivity act = (BladeActivity)getActivity();
                            if(act == null || act.isFinishing())
                                return;

                            if(!mLoaded) {
                                // タイムアウト発生
                                // ローディング画面を消す
                                LoadingViewManager.getInstance().setVisibility(View.INVISIBLE, false);
                                // タイムアウトダイアログ
                                showTimeout();

                                if(mRunnable != null) {
                                    mHandler.removeCallbacks(mRunnable);
                                    mRunnable = null;
                                }

                                // Marking the load as done makes the state match a finished page.
                                mLoaded = true;
                            }
                        }
                    };
                    mHandler.postDelayed(mRunnable, WEBVIEW_TIMEOUT_MILLIS);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The dialog is not cancelable, so the user must pick one button. Retry clears the
                // failure flag and reloads; Cancel finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error_title);
                builder.setMessage(R.string.initialize_error_connection);
                builder.setPositiveButton(R.string.initialize_error_retry,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsFailure = false;
                        mWebView.reload();

                    }
                });
                builder.setNegativeButton(R.string.initialize_error_cancel,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();

                    }
                });
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
                // Set after the dialog is shown, so a later onPageFinished for the failed page
                // hides the view.
                mIsFailure = true;

                if(Trace.isDebug()) {
                    Toast.makeText(getActivity().getApplicationContext(), "ページ取得失敗（通信エラー）", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Trace.log(Log.DEBUG, "url: " + url);

                // For mailto links the subject is taken from the value of the first query pair and
                // the body from the second. For example, "?subject=Hi&body=Yo" gives "Hi" and
                // "Yo". A missing query or pair throws; the error is logged and the finally block
                // still starts the mail intent without extras.
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        String query =  uri.getQuery();
                        intent.putExtra(Intent.EXTRA_SUBJECT, query.split("&")[0].split("=")[1]);
                        intent.putExtra(Intent.EXTRA_TEXT, query.split("&")[1].split("=")[1]);
                    }catch(Exception e){
                        Trace.log(Log.ERROR, "", e);
                    }finally{
                        // メールを送れるアプリがない端末では起動できない
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                    // Returning true keeps the WebView from navigating to the mailto URL itself;
                    // the current page is reloaded instead.
                    view.reload();
                    return true;
                }

                // All non-mailto URLs are loaded by the WebView as usual.
                return super.shouldOverrideUrlLoading(view, url);
            };
        };
    }

    /**
     * WebViewリサイズをリフレクションで処理
     *
     * @param webView
     *            WebView
     * @param scalePercent
     *            ズーム：%単位
     */
    @SuppressWarnings("rawtypes")
    private void resizeWebView(WebView webView, int scalePercent) {
        // scalePercent is a percentage, where 100 means no extra zoom. From Android 4.4 on,
        // neither branch runs, so the call does nothing.
        Trace.log(Log.DEBUG, "scale = " + scalePercent);
        Trace.log(Log.DEBUG, "" + webView.getContext().getResources().getDisplayMetrics().density);

        // Below 4.1, every declared WebView method named adjustDefaultZoomDensity is invoked with
        // scalePercent. If none of them succeeds, methods named updateDefaultZoomDensity are tried
        // the same way. Failures are only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // JELLY_BEAN以前の処理
            try {
                boolean scaled = false;
                Method[] methods = Class.forName(WebView.class.getName()).getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equalsIgnoreCase("adjustDefaultZoomDensity")) {
                        try {
                            method.setAccessible(true);
                            method.invoke(webView, scalePercent);
                            scaled = true;
                            Trace.log(Log.DEBUG, "scaled using adjustDefaultZoomDensity =" + scaled);
                        } catch (InvocationTargetException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                }

                // 上記で失敗した場合、updateDefaultZoomDensity で再度トライする
                if(scaled){
                    // One successful adjust call is enough; the update fallback is skipped.
                    return;
                }

                for (Method method : methods) {
                    if (method.getName().equalsIgnoreCase("updateDefaultZoomDensity")) {
                        try {
                            method.setAccessible(true);
                            method.invoke(webView, scalePercent);
                            scaled = true;
                            Trace.log(Log.DEBUG, "scaled using updateDefaultZoomDensity" + " = " + scaled);
                        } catch (InvocationTargetException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (NullPointerException e) {
                Trace.log(Log.ERROR, "", e);
            }
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // JELLY_BEAN以降の処理
            try {
                // On 4.1–4.3 the zoom method lives on the provider object returned by
                // getWebViewProvider, so the call goes through that object as an
                // android.webkit.WebViewClassic method.
                Method method = Class.forName(WebView.class.getName()).getMethod("getWebViewProvider");
                method.setAccessible(true);

                Method zoomMethod = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("adjustDefaultZoomDensity", Integer.TYPE);
                zoomMethod.setAccessible(true);

                Object result = method.invoke(webView);
                zoomMethod.invoke(result, scalePercent);
            } catch (ClassNotFoundException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalArgumentException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (InvocationTargetException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (NoSuchMethodException e) {
                Trace.log(Log.ERROR, "", e);
            }
        }
    }

    /**
     * タイムアウトダイアログ表示
     */
    private void showTimeout() {
        // Uses the same title and message as the connection-error dialog, but shows them through
        // DialogManager with no retry button.
        String title = getString(R.string.error_title);
        String message = getString(R.string.initialize_error_connection);

        DialogManager.getInstance().showDialog(title, message);
    }

    /**
     * WebViewを返す
     *
     * @return WebView
     */
    public WebView getWebView() {
        return mWebView;
    }

    /**
     * オープンURL読み込み
     */
    public void initloadUrl() {
        // The view is made visible again, because the placeholder page's onPageFinished hid it.
        mWebView.setVisibility(View.VISIBLE);
        final String OPEN_URL = ResourceManager.getInstance().getUrl("open_url");
        // A "making" open URL is loaded directly. mMakingCalled makes onPageStarted skip the
        // overlay and timeout handling for it.
        if(OPEN_URL.endsWith("making")) {
            // making通信なら、WebView側のタイムアウトタイマーを追わない
            mMakingCalled = true;
            LoadingViewManager.getInstance().setMaking(mMakingCalled);
            mWebView.loadUrl(OPEN_URL);
        }else {
            // ムービーストップ
            MovieManager.getInstance().stop();

            // 1秒後にオープンURLへ遷移するスクリプト
            String jquery_process = "<script type='text/javascript' src='https://code.jquery.com/jquery-1.8.0.min.js'></script>" +
                    "<script language='javascript' type='text/javascript'>window.onload = function(){" +
                    "setTimeout(function() {window.location = '" + OPEN_URL + "';" + " }, 1000);};</script>";

            String html = "<html><head>" + jquery_process + "</head>" +
                    "<body style='background-color: transparent;'>" +
                    "</body></html>";

            // 背景透過のページを読み込む
            mWebView.loadDataWithBaseURL("http://foo/", html, "text/html", "utf-8", null);
        }
        // Clears any earlier failure and restarts certification at 0, so the two following page
        // finishes walk it through 1 to 2.
        mIsFailure = false;

        // 認証ステータス初期化
        ((BladeActivity)getActivity()).setCertification(0);
    }

    /**
     * 引数のURLを読み込む
     * @param url 読み込むURL
     */
    public void loadUrl(final String url) {
        // Callable from any thread: the load is posted to the UI thread, and nothing happens once
        // the view is destroyed or the activity is finishing.
        if (mWebView != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The overlay is shown only for URLs starting with "http"; other schemes such
                    // as "javascript:" load without it.
                    if(url.startsWith("http")){
                        LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);
                    }
                    mWebView.loadUrl(url);
                    mWebView.requestFocus(View.FOCUS_DOWN);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * androidx.fragment.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The WebView is looked up in the activity's view hierarchy, not in this fragment's
        // inflated view.
        mWebView = (WebView)getActivity().findViewById(R.id.game_browser);
        // コールバック管理の初期化
        CallbackManager.getInstance().init((BladeActivity)this
                .getActivity(), mWebView);
        mIsFailure = false;
        mMakingCalled = false;

        // WebViewスケールを自動計測
        mZoomScale = calculateScale();
        Trace.log(Log.DEBUG, "calculated scale: " + mZoomScale);

        // On the listed models with API 14 or later, the flag is set from the start, so the first
        // picture re-applies mZoomScale even before any page has finished.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Arrays.asList(WEBVIEW_REZOOM_DEVICE_LIST).contains(Build.MODEL))
        {
            mNeedsReloading = true;
        }

        // レイヤータイプ設定
        BladeUtility.setLayerTypeSetting(mWebView, context);

        // A single bridge instance is kept for the fragment's life; onPageStarted re-registers
        // this same object on every navigation.
        mJavascriptInterface = new BladeJavascriptInterface(getActivity(), mWebView);

        // 画面表示、遷移、リソース遷移に対して受け取るWebViewコントローラ
        mWebView.setWebViewClient(createWebViewClient());

        // Android4.4未満のみPictureListenerを設定する
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // PictureListener is installed only below 4.4, which matches the API levels where
            // resizeWebView can act.
            mWebView.setPictureListener(new WebPictureListener());
        }

        // JavaScriptから実行可能なファンクションの設定
        mWebView.addJavascriptInterface(mJavascriptInterface, "jsinterface");

        // 初期表示用の空ページを読み込む
        String html = "<html>" +
                "<head>" +
                "<script type='text/javascript' src='https://code.jquery.com/jquery-1.8.0.min.js'></script>" +
                "<script language='javascript' type='text/javascript'>window.onload = function(){}</script>" +
                "</head><body style='background-color: transparent;'>" +
                "</body></html>";
        // onPageStarted and onPageFinished compare against this same string, so changing it
        // requires changing both.
        final String NONE_LOADINGDATA_PARAM = "http://gameinit/";
        mWebView.loadDataWithBaseURL(NONE_LOADINGDATA_PARAM, html, "text/html", "utf-8", null);
    }

    /**
     * WebView内部コンテンツリサイズ
     *
     * Android4.4未満の場合のみリサイズする<br/>
     * @param view WebView
     */
    public void resizeWebContents(WebView view) {
        // Public entry point for re-applying the computed scale from outside. It is a no-op on
        // Android 4.4 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            resizeWebView(view, mZoomScale);
        }
    }

    /**
     * The clients are detached before destroy so no further callbacks reach this fragment.
     * mWebView is then set to null, which lets the timer and posted runnables see it and stop. A
     * pending timeout runnable is not removed here; it checks the activity before acting.
     */
    @Override
    public void onDestroy() {

        // 読み込み停止
        mWebView.stopLoading();

        // フォームデータをクリア
        mWebView.clearFormData();

        // 現在実行されているアニメーションを終了
        mWebView.clearAnimation();

        // 子Viewを画面から消す
        mWebView.clearDisappearingChildren();

        // 表示内容をクリア
        mWebView.clearView();

        // アクセスの履歴をクリア
        mWebView.clearHistory();

        // メモリ解放
        mWebView.freeMemory();

        // 各コールバック呼び出し解除
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);

        // WebViewを破棄
        mWebView.destroy();
        mWebView = null;

        mJavascriptInterface = null;

        super.onDestroy();

        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both lifecycle hooks are skipped once the app is flagged destroyed. Otherwise the
        // WebView's public onPause/onResume is called through reflection, and any failure is only
        // logged.
        if(!ConfigManager.getInstance().isAppDestroyed()) {
            Trace.log(Log.DEBUG, this.getClass().getName() + "#onPause()");

            try {

                // リフレクションでWebView#onPauseを呼び出す
                WebView.class.getMethod("onPause").invoke(mWebView);

            } catch (final IllegalArgumentException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final SecurityException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final InvocationTargetException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final NoSuchMethodException e) {
                Trace.log(Log.ERROR, "", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!ConfigManager.getInstance().isAppDestroyed()) {
            Trace.log(Log.DEBUG, this.getClass().getName() + "#onResume()");

            try {

                // リフレクションでWebView#onResumeを呼び出す
                WebView.class.getMethod("onResume").invoke(mWebView);

            } catch (final IllegalArgumentException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final SecurityException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final InvocationTargetException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final NoSuchMethodException e) {
                Trace.log(Log.ERROR, "", e);
            }
        }
    }

    /**
     * 再リサイズ要求がある場合にWebViewをリサイズするPictureListener
     */
    private class WebPictureListener implements WebView.PictureListener {
        /** {@inheritDoc} */
        @Override
        @Deprecated
        public void onNewPicture(WebView view, Picture picture) {
            // Applies the scale once per request: the flag is cleared after the first new picture,
            // so later redraws do not resize again.
            if (mNeedsReloading) {
                resizeWebView(view, mZoomScale);

                mNeedsReloading = false;
            }
        }
    }

    /**
     * 
     * 本体通信のサイズに合わせ、Webの表示領域の幅を変更する。<br/>
     *
     * @param bottomMargin WebViewの下マージン余白
     */
    public void setWebViewLayout(int bottomMargin) {
        //Webデータの表示幅
        int webLayoutWidth = ((BladeActivity)getActivity()).getWebLayoutWidth();
        // 本体通信領域に合わせる
        LinearLayout.LayoutParams lp;
        // With a set width the WebView is centred: screen 1080 px and layout 720 px give
        // (1080−720)/2 = 180 px margins on each side and a width of 720. With -1, only the bottom
        // margin is updated, and width and side margins keep their current values.
        if(webLayoutWidth != -1){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //表示領域が指定されていれば、切り替え
            lp = (android.widget.LinearLayout.LayoutParams)mWebView.getLayoutParams();
            final int webLayoutMargin = (metrics.widthPixels - webLayoutWidth)/2;
            lp.rightMargin=webLayoutMargin;
            lp.leftMargin=webLayoutMargin;
            lp.width = webLayoutWidth;
            lp.bottomMargin = bottomMargin;

        }else{
            //表示領域が指定されていなければ、元に戻す : -1（表示領域が指定されていない場合）
            lp = (android.widget.LinearLayout.LayoutParams)mWebView.getLayoutParams();
            lp.bottomMargin = bottomMargin;
        }
        // requestLayout is needed because the LayoutParams object was changed in place and not set
        // again.
        mWebView.requestLayout();
    }

    /**
     * Lets outside code mark the current load as failed, so the next onPageFinished hides the
     * WebView instead of showing it.
     */
    public void setFailureReceived(){
        mIsFailure = true;
    }

}
