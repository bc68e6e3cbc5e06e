package jp.co.evbelio.wol.activities;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import jp.co.evbelio.wol.ateamid.AteamIdManager;
import jp.co.evbelio.wol.common.BladeOptions;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.events.BladeDialogFragmentListener;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.fragment.BladeDialogFragment;
import jp.co.evbelio.wol.fragment.BladeHistoryFragment;
import jp.co.evbelio.wol.fragment.BladeMenuFragment;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.fragment.BladeRotationMenuFragment;
import jp.co.evbelio.wol.fragment.BladeSubMenuFragment;
import jp.co.evbelio.wol.fragment.BladeWebFragment;
import jp.co.evbelio.wol.fragment.ProgressDialogFragment;
import jp.co.evbelio.wol.gcm.BladeNotificationReceiver;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.gl2.BladeGL2ConfigChooser;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.gl2.BladeGL2SurfaceView;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.BackgroundViewManager;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.FileManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.PurchaseManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.manager.UuidManager;
import jp.co.evbelio.wol.manager.VideoRewardManager;
import jp.co.evbelio.wol.notification.NotificationFetchTask;
import jp.co.evbelio.wol.notification.NotificationListener;
import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.sound.SoundPlayer;
import jp.co.evbelio.wol.task.CacheCleanLoader;
import jp.co.tordalix.sdk.storage.HistoryItem;
import jp.co.tordalix.util.DebugUtils;
import jp.co.tordalix.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Android Blade(ＢＬＤＥ) クライアントのActivity
 *
 */
public class BladeActivity extends FragmentActivity implements
        BladeMenuFragment.TouchMenuListener, BladeRotationMenuFragment.TouchViewListener, BladeSubMenuFragment.TouchSubMenuListener,
        LoaderManager.LoaderCallbacks<String> {

    /**
     * Loader id shared by execDeleteCacheLoader, onCreateLoader and onLoadFinished. It has the
     * same value as BLADE_SEQUENCE_CERTIFYCALL, but the two live in different spaces: one names a
     * loader, the other a certification step.
     */
    public static final int BLADE_DELETECACHE_TASK = 1;
    /**
     * Certification steps stored in mCertification. INIT (-1) is the starting value and the value
     * transitionStartScreen restores. setNotification does anything only when the step equals
     * CERTIFYRESULT (3).
     */
    public static final int BLADE_SEQUENCE_CERTIFYCALL = 1;
    public static final int BLADE_SEQUENCE_CERTIFYFUNC = 2;
    public static final int BLADE_SEQUENCE_CERTIFYRESULT = 3;
    public static final int BLADE_SEQUENCE_DATAURI = 0;
    public static final int BLADE_SEQUENCE_INIT = -1;

    /**
     * Logical web content width. onCreate divides the chosen web width in pixels by it to get the
     * scale used for the screen heights passed to CertifyManager.
     */
    private static final int WEBVIEW_CONTENT_BASE_SIZE = 320;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * The 320x416 pair is reduced by calcgcd to a 10:13 width-to-height ratio, which bounds the
     * web view's width in onCreate.
     */
    private static final int IPHONE_WIDTH = 320;
    private static final int IPHONE_HEIGHT = 416;

    private CertifyManager.CertifyAsyncTask mCertifyTask;
    private View mTouchEventView;
    /**
     * Current certification step, changed through setCertification and read by getCertification
     * and setNotification.
     */
    private int mCertification = BLADE_SEQUENCE_INIT;
    private BladeDialogFragment mDialog;
    /**
     * Updated by onWindowFocusChanged. onResume resumes the scene only while this is true, so a
     * resume that arrives before window focus does not restart playback.
     */
    private boolean mHasFocus = false;
    private BladeOptions mOptions;
    private String mJsCallback;
    private FileManager mFileManager;
    private SoundPlayer mSoundPlayer;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every Runnable posted here runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onPause and cleared in onResume. The Runnables queued by changeMenu check it and drop
     * the menu change if the activity is paused when they run.
     */
    private boolean mPaused;
    //設定オプション
    private boolean mPlaySoundEnabled = false;
    private boolean mPlayBGMEnabled = false;
    /**
     * Cleared while the history screen is shown and set again by closeHistory; other code reads it
     * through isRendering.
     */
    private boolean mRenderingEnabled = true;

    private BladeWebFragment mWebFragment;
    private BladeMenuFragment mMenuFragment;
    private BladeRotationMenuFragment mRotationMenuFragment;
    private BladeSubMenuFragment mSubMenuFragment;

    private LinearLayout mMenuLayout;
    private LinearLayout mRotationMenuLayout;
    private LinearLayout mSubMenuLayout;
    private BladeGL2SurfaceView mSurfaceView;
    private int mMenuHeight;
    /**
     * Either a pixel width computed in onCreate from the 10:13 ratio or
     * FrameLayout.LayoutParams.MATCH_PARENT (-1) when that width would not fit.
     */
    private int mWebViewLayoutWidth;
    private String admobKey;
    private VideoRewardManager videoRewardManager;

    /**
     * Handed to mSurfaceView.init in onCreate. Its callback has no body, so an unsuitable EGL
     * config does not stop startup.
     */
    private BladeGL2ConfigChooser.IllegalConfigListener mEglConfigListener = new BladeGL2ConfigChooser.IllegalConfigListener() {
        @Override
        public void onConfigFailed() {
            // 問題ないのでそのまま進める
        }
    };

    //　ファイルコピー関連
    private void copy2Local(String dir) throws IOException {
        // Copies every asset listed under dir into the app's private files folder under its bare
        // name. An empty or missing listing returns without writing anything, and an IOException
        // stops the loop and propagates to the caller.
        AssetManager assetManager = getResources().getAssets();
        String[] files = assetManager.list(dir);
        if (files == null || files.length == 0) {
            return;
        }
        assetManager = getResources().getAssets();
        for (String file : files) {
            InputStream input = assetManager.open(dir + "/" + file);
            // openFileOutput takes a plain file name, so the copies land flat in the files folder
            // with no subfolder. MODE_PRIVATE replaces any existing file of the same name.
            FileOutputStream output = openFileOutput(file, MODE_PRIVATE);

            // Copies in 4 KB chunks until read returns -1 at end of stream. Only the count
            // actually read is written, so a short final chunk leaves no stale bytes.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.close();
            input.close();
        }
    }

    // キャッシュクリア完了
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // Runs when CacheCleanLoader delivers. It hides the loading view, dismisses the progress
        // dialog found by its "progress" tag if one is shown, and then, for the cache loader only,
        // sends the user back to the title scene.
        LoadingViewManager.getInstance().setVisibility(View.INVISIBLE, false);

        // Dismiss dialog
        ProgressDialogFragment dialog = (ProgressDialogFragment)this.getSupportFragmentManager().findFragmentByTag("progress");
        if (dialog != null) {
            dialog.onDismiss(dialog.getDialog());
        }

        // タイトル画面へ戻る
        if ((loader != null) && loader.getId() == BLADE_DELETECACHE_TASK) {
             transitionStartScreen();
        }
    }

    /**
     * Nothing is held from the loader's data, so a reset needs no cleanup beyond the log line.
     */
    @Override
    public void onLoaderReset(Loader<String> loader) {
        Trace.log(Log.INFO, "Loader is reset!!");
    }

    /**
     * キャッシュ削除ローダーを開始する
     */
    public void execDeleteCacheLoader() {
        // initLoader reuses an existing loader with the same id and skips onCreateLoader.
        // Destroying any previous cache loader first makes each call build a fresh
        // CacheCleanLoader and show a new progress dialog.
        Loader<String> loader = getSupportLoaderManager().getLoader(BLADE_DELETECACHE_TASK);
        if(loader != null){
            getSupportLoaderManager().destroyLoader(BLADE_DELETECACHE_TASK);
        }
        getSupportLoaderManager().initLoader(BLADE_DELETECACHE_TASK, null, this);
    }

    /**
     * Reads the music setting from the app's private preferences file, whose name and key come
     * from string resources. The value defaults to true when nothing is stored, and the method
     * returns false once the activity is finishing.
     */
    public boolean getBackgroundMusicOption(){
        if (this.isFinishing()) {
            return false;
        }

        boolean ret = true;

        String filename = this.getString(R.string.prefs_app_name);
        //SharedPreferences取得
        if (filename != null) {
            //SharedPreferencesの保存値取得キー
            String key = this.getString(R.string.prefs_option_music_key);
            if( key != null ){
                //SharedPreferences取得
                SharedPreferences pref = this.getSharedPreferences(filename, Context.MODE_PRIVATE);
                // getBoolean returns the default true when the key has never been written, so
                // music is on for a new install.
                ret = pref.getBoolean(key, true);
            }
        }

        return ret;
    }

    public int getCertification() {
        return mCertification;
    }

    /**
     * Same lookup as getBackgroundMusicOption but with the sound-effect key. It also defaults to
     * true and returns false while finishing.
     */
    public boolean getSoundEffectOption(){
        if (isFinishing()) {
            return false;
        }

        boolean ret = true;

        SharedPreferences pref;

        String filename = getString(R.string.prefs_app_name);
        //SharedPreferences取得
        if (filename != null) {
            //SharedPreferencesの保存値取得キー
            String key = getString(R.string.prefs_option_se_key);
            if( key != null ){
                //SharedPreferences取得
                pref = getSharedPreferences(filename, Context.MODE_PRIVATE);
                ret = pref.getBoolean(key, true);
            }
        }

        return ret;
    }

    /**
     * Returns null once the activity is finishing, so callers must check the result even though
     * mSoundPlayer itself stays set.
     */
    public SoundPlayer getSoundPlayer() {
        if( isFinishing()){
            return null;
        }
        return mSoundPlayer;
    }

    /**
     * The result may be MATCH_PARENT (-1) rather than a pixel count; callers that size views must
     * handle both.
     */
    public int getWebLayoutWidth(){
        return mWebViewLayoutWidth;
    }

    /**
     * 初期処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Startup order matters here: the locale is set before inflation, folders and the font
        // exist before the managers run, view sizes are fixed before the fragments attach, and the
        // options and file manager exist before the touch login is armed.
        super.onCreate(savedInstanceState);

        try {
            // Forces AsyncTask to load and run its static initialization here on the main thread,
            // before code on another thread first touches it. A missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // Applied before setContentView so the inflated layout and all later getString calls use
        // the chosen locale's resources.
        setLocale(BladeUtility.getLocale(getApplicationContext()));
        setContentView(R.layout.activity_blade);

        // The folder is created if it does not exist so that makeDir and copy2Local have a place
        // to write.
        File dirFile = getFilesDir();
        if (dirFile == null) {
            String savedDir = getFilesDir().toString();
            dirFile = new File(savedDir);
        }
        if ( !dirFile.exists() ) {
            dirFile.mkdir(); // 最終要素のないディレクトリを作成する
        }

        // フォルダ作成
        makeDir(getApplicationContext(), "sounds");
        // File.mkdir creates only the last path element, so "swf" must be made before "swf/images"
        // or the second call would do nothing.
        makeDir(getApplicationContext(), "swf");
        makeDir(getApplicationContext(), "swf/images");

        // フォント配置
        Log.d("wol: ----", "fontチェック");
        // Uses one font file as a marker: when it is missing, the whole "fonts" asset folder is
        // copied, and a copy failure is silently ignored.
        String fontPath = getApplicationContext().getFilesDir().getPath()+ "/MTLmr3m.ttf";
        Log.d("wol: path", fontPath);
        File file=new File(fontPath);
        if (!file.exists()) {
            Log.d("wol: file", "file not exists");
            try {
                copy2Local("fonts");
            } catch (IOException e) {
            }
        }

        //BladeGL2SurfaceViewのLayerType初期設定
        BladeUtility.initLayerTypeSetting(getApplicationContext());

        // デバッグツール
        if (Trace.isDebugStaging()) {
            DebugUtils.setActivity(this);
            DebugUtils.createDebugEditText(this);
        }
        // The stored options are read once here; later changes reach these flags only through
        // setPlaySoundOption and setPlayBackgroundMusicOption.
        mPlaySoundEnabled = getSoundEffectOption();
        mPlayBGMEnabled = getBackgroundMusicOption();
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ConfigManager.getInstance().init();

        SceneManager.getInstance().init(this);
        BackUrlManager.getInstance().init(getApplicationContext());

        DialogManager.init(this);
        LoadingViewManager.init(this);
        // The auth image is added to the loading view but hidden at once; onCertify makes it
        // visible when certification starts and certifyFinished hides it again on success.
        LoadingViewManager.getInstance().addAuthImage(this);
        LoadingViewManager.getInstance().setAuthVisibility(View.GONE);
        BackgroundViewManager.init(this);

        // The movie view also receives the touch that starts certification; MovieManager gets the
        // same view.
        mTouchEventView = findViewById(R.id.movie_view);
        MovieManager.getInstance().init(getApplicationContext(), this, mTouchEventView);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo cci = am.getDeviceConfigurationInfo();
        // The device's required OpenGL ES version is passed to the surface view's init so it can
        // choose a matching context.
        int glESVersion = cci.reqGlEsVersion;

        mSurfaceView = (BladeGL2SurfaceView) findViewById(R.id.glsurfaceview);
        BladeUtility.setLayerTypeSetting(mSurfaceView, getApplicationContext());
        mSurfaceView.init(true, 0, 1, glESVersion, mEglConfigListener);

        mMenuLayout = (LinearLayout) findViewById(R.id.fragment_mainmenu);

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Full display size in pixels plus densityDpi. Every menu size and the web width below are
        // derived from these values.
        disp.getMetrics(metric);

        double metricWidth = metric.widthPixels;
        int metricDpi = metric.densityDpi;

        Resources res = getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.android_sht_bt);
        double bmpWidth = bmp.getWidth();

        //比率
        double rate = metricWidth / bmpWidth;

        //メインメニューのレイアウト調整
        FrameLayout.LayoutParams menuLp = (FrameLayout.LayoutParams) mMenuLayout.getLayoutParams();
        // metricDpi*129/160 is integer arithmetic done before the multiply by rate. For example
        // dpi 480 gives 387 and dpi 420 gives 338 (338.625 truncated); with rate 1.0 those are the
        // bar heights in pixels.
        menuLp.height = (int) ((metricDpi * 129 / 160) * rate);
        mMenuLayout.requestLayout();

        //回転メニューのレイアウト調整
        mRotationMenuLayout = (LinearLayout) findViewById(R.id.fragment_rotationmenu);
        FrameLayout.LayoutParams rotationMenuLp = (FrameLayout.LayoutParams) mRotationMenuLayout.getLayoutParams();
        // The rotation menu is square: for example dpi 480 gives 480*176/160 = 528, times rate,
        // for both width and height.
        int rotationMenuSize = (int)((metricDpi * 176 / 160) * rate);
        rotationMenuLp.width = rotationMenuSize;
        rotationMenuLp.height = rotationMenuSize;
        mRotationMenuLayout.requestLayout();

        //サブメニューのレイアウト調整
        Bitmap subBmp = BitmapFactory.decodeResource(res, R.drawable.android_sht_md);
        double subBmpWidth = subBmp.getWidth();

        // The sub-menu uses its own drawable's width for the scale, so it can differ from rate
        // when the two images differ in width.
        double rate2 = metricWidth / subBmpWidth;
        double bottomMenuHeight = ((metricDpi *129 /160) * rate);
        double subMenuWidth = ((metricDpi * 628 / 160) * rate2);
        double subMenuHeight = ((metricDpi * 514 / 160) * rate2);

        mSubMenuLayout = (LinearLayout) findViewById(R.id.fragment_submenu);
        FrameLayout.LayoutParams subMenuLp = (FrameLayout.LayoutParams) mSubMenuLayout.getLayoutParams();

        subMenuLp.width = metric.widthPixels; //スクリーンサイズに合わせる(blade_web_background_linearlayoutのスクリーンサイズ、blade_submenu_backgroundのスクリーンサイズにあわせる)
        subMenuLp.height = (int)subMenuHeight;
        // Centers the computed sub-menu width on screen. With a 1080 px screen, dpi 480 and rate2
        // 1.0 the width is 1884, so the margin is (1080-1884)/2 = -402.
        subMenuLp.leftMargin = ((int)metricWidth - (int)subMenuWidth) / 2;
        // The bottom margin equals the bottom menu height, so the sub-menu sits just above the
        // menu bar.
        subMenuLp.bottomMargin = (int)bottomMenuHeight;

        mSubMenuLayout.requestLayout();

        // setWebViewLayout takes this height when the menu is shown and 0 when it is hidden.
        mMenuHeight = (int)bottomMenuHeight;

        //iPhone画面の縦横比を求める
        int div = calcgcd(IPHONE_WIDTH, IPHONE_HEIGHT);
        int iOSWidth = IPHONE_WIDTH / div;
        int iOSHeight = IPHONE_HEIGHT / div;

        //WebViewのAndroid上のサイズ計算
        mWebViewLayoutWidth = ((metric.heightPixels - (int)bottomMenuHeight) / iOSHeight) * iOSWidth;

        //縦横比が足りないときは横幅いっぱいにする
        if( (double)(metric.heightPixels - (int)bottomMenuHeight) / (double)mWebViewLayoutWidth < (double)iOSHeight / (double)iOSWidth){
            mWebViewLayoutWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        //計算したレイアウトがデバイスの横幅より大きいときは横幅いっぱいにする
        if(mWebViewLayoutWidth >= metric.widthPixels){
            mWebViewLayoutWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        // Each menu fragment reports taps back to this activity through the listener set here; the
        // web fragment gets no listener.
        mWebFragment = new BladeWebFragment();

        mMenuFragment = new BladeMenuFragment();
        mMenuFragment.setMenuListener(this);

        mRotationMenuFragment = new BladeRotationMenuFragment();
        mRotationMenuFragment.setViewListener(this);

        mSubMenuFragment = new BladeSubMenuFragment();
        mSubMenuFragment.setSubMenuListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The four fragments are attached and three are hidden in one transaction, so the menus
        // start hidden until changeMenu or setMenuVisibility shows them.
        transaction.replace(R.id.fragment_web, mWebFragment);
        transaction.replace(R.id.fragment_mainmenu, mMenuFragment);
        transaction.replace(R.id.fragment_rotationmenu, mRotationMenuFragment);
        transaction.replace(R.id.fragment_submenu, mSubMenuFragment);
        transaction.hide(mMenuFragment);
        transaction.hide(mRotationMenuFragment);
        transaction.hide(mSubMenuFragment);
        transaction.commit();


        String pkgName = getPackageName();

        // The Tapjoy connection is made only when the running package name equals the
        // package_name_en resource; any exception it throws is logged and startup continues.
        if (this.getString(R.string.package_name_en).equals(pkgName)) {

            try {
                //TapJoy連携
                Hashtable<String, String> connectFlags = new Hashtable<String, String>();
                connectFlags.put("user_id", UuidManager.getInstance().getUUID(this));

                TapjoyConnect.requestTapjoyConnect(this, this.getString(R.string.tapjoy_app_id), this.getString(R.string.tapjoy_secret_key), connectFlags);
            } catch (Exception e) {
                Trace.log(Log.ERROR, "", e);
            }
        }

        //A-Team連携
        AteamIdManager.init(this);

        //VideoRewardManagerの初期化
        VideoRewardManager.init(this);
        VideoRewardManager.getInstance().onCreate();

        double scaleWidth = 0;

        // The scale is based on the width the web view will really get, so MATCH_PARENT (-1) is
        // replaced by the screen width.
        if (mWebViewLayoutWidth != FrameLayout.LayoutParams.MATCH_PARENT) {
            scaleWidth = (double) mWebViewLayoutWidth;
        } else {
            scaleWidth = (double) metric.widthPixels;
        }

        // For example a 1370 px web width gives scale 4.28125. On a 2048 px tall screen that makes
        // base_height 478, and the 258 px menu becomes 60, so web_height is 418.
        double scale = scaleWidth / WEBVIEW_CONTENT_BASE_SIZE;

        //スクリーンの縦の長さをWebViewContentBaseSizeに合わせて計算
        int base_height = (int)(metric.heightPixels / scale);

        //WebViewの縦の長さ(ボトムメニュー分を引いた長さ)
        int web_height = base_height - (int)(mMenuHeight / scale);

        // Passes the screen height and the web area height, both in units of the 320-wide content,
        // to CertifyManager.
        CertifyManager.setScreenHeight(base_height, web_height);

        // Releases before API 18 do not load a native library's shared dependencies from the app,
        // so the C++ runtime is loaded explicitly first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.loadLibrary("c++_shared");
        }
        // The native bridge is given this activity before the options, file manager and sound
        // player are built.
        BladeGL2JNILib.setActivity(this);

        mOptions = new BladeOptions(getApplicationContext());
        // findAppID always returns "blade", so the options always carry that app id.
        String appId = this.findAppID();
        mOptions.setAppID(appId);

        // FileManager and SoundPlayer share the same options object, and the sound player reads
        // files through this file manager.
        mFileManager = new FileManager(getApplicationContext(), mOptions);
        mSoundPlayer = new SoundPlayer(this, mFileManager);

        // The scene stack is cleared and the one-shot touch listener armed, so the first touch on
        // the movie view starts certification.
        SceneManager.getInstance().clear();
        touchGameLogin();

        try {
            // Firebase is set up and its token only logged; any exception is logged and does not
            // stop startup.
            FirebaseApp.initializeApp(this);
            String token = FirebaseInstanceId.getInstance().getToken();
            Trace.log(Log.DEBUG, "Firebase token: " + token);
        } catch (Exception e) {
            Trace.log(Log.DEBUG, "Firebase exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * キャッシュクリア処理の開始
     */
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Show dialog
        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        // Called by the loader manager for the cache loader. It shows a progress dialog whose
        // maximum is the number of assets under "swfs" and returns the loader that does the
        // cleaning.
        Bundle dialogArgs = new Bundle();

        String [] swfFilenames = null;
        try {
            swfFilenames = getResources().getAssets().list("swfs");
        } catch (IOException e1) {
            Trace.log(Log.ERROR, "", e1);
        }
        // The dialog's "max" argument is the count of files listed under the "swfs" asset folder.
        int targetFileNum =  swfFilenames.length;
        dialogArgs.putInt("max", targetFileNum);
        dialogArgs.putString("message", getString(R.string.option_cache_clear_wait));
        dialog.setArguments(dialogArgs);
        // The "progress" tag is how updateProgress, updateMessage and onLoadFinished find this
        // dialog later.
        dialog.show(this.getSupportFragmentManager(), "progress");

        return new CacheCleanLoader(this);
    }

    /**
     * Forwards a progress value to the shown progress dialog; when no dialog with the "progress"
     * tag exists, the call does nothing.
     */
    public void updateProgress(int progress) {
        // Update dialog
        ProgressDialogFragment dialog = (ProgressDialogFragment)this.getSupportFragmentManager().findFragmentByTag("progress");
        if (dialog != null) {
            dialog.updateProgress(progress);
        }
    }

    /**
     * Same lookup as updateProgress, but replaces the dialog's message text.
     */
    public void updateMessage(String message) {
        // Update dialog
        ProgressDialogFragment dialog = (ProgressDialogFragment)this.getSupportFragmentManager().findFragmentByTag("progress");
        if (dialog != null) {
            dialog.updateMessage(message);
        }
    }

    /**
     * 終了時の処理
     */
    @Override
    protected void onDestroy(){

        // The GL surface, the GCM registrar and the purchase, scene, movie and back-URL managers
        // are released before the framework's onDestroy; the fragment references are cleared only
        // after it.
        mSurfaceView.onDestroy();

        GCMRegistrar.onDestroy(this.getApplicationContext());

        PurchaseManager.getInstance().dispose();
        SceneManager.getInstance().finish();
        MovieManager.getInstance().dispose();
        BackUrlManager.getInstance().dispose();

        // Tells the sound player to stop background music before the activity goes away.
        mSoundPlayer.stopSound("stopbgm");
        mTouchEventView = null;

        mHandler = null;

        // The fragment fields are nulled after super.onDestroy, so nothing in the framework
        // teardown sees them null.
        super.onDestroy(); // Call the superclass method

        mWebFragment = null;
        mMenuFragment = null;
        mRotationMenuFragment = null;
        mSubMenuFragment = null;
    }

    /**
     * メモリ不足時の処理
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Resets the web view's layer type, asks the runtime for a garbage collection, then warns
        // the user with a dialog unless the activity is finishing.
        BladeWebFragment webFragment = (BladeWebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        WebView wv = webFragment.getWebView();
        if(wv != null) {
            BladeUtility.resetLayerTypeSetting(wv, getApplicationContext());
        }
        System.gc();

        String title = getString(R.string.app_name);
        String message = getString(R.string.low_memory);
        if( !isFinishing() ) {
            DialogManager.getInstance().showDialog(title, message);
        }
    }

    /**
     * 一時停止時の処理(ゲーム再生を停止させる)
     *　onPause()⇒onStop()の順序でよばれるとのこと
     */
    @Override
    protected void onPause() {
        super.onPause();
        // mPaused is set before the scene pauses, so a queued changeMenu Runnable that runs after
        // this point drops its change.
        mPaused = true;
        mSurfaceView.onPause();
        SceneManager.getInstance().pause(false);
    }

    /**
     * 再開時の処理(ゲーム再生を非停止にする)
     */
    @Override
    protected void onResume() {
        super.onResume();

        mPaused = false;
        mSurfaceView.onResume();
        // The scene resumes here only when the window already has focus; otherwise
        // onWindowFocusChanged resumes it when focus arrives.
        if (mHasFocus) SceneManager.getInstance().resume(false);

        // 通知のリセット
        resetNotification();
    }

    /**
     * 停止時の処理
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * ホームボタン等でアプリを離れる時に通知を設定する
     */
    @Override
    public void onUserLeaveHint() {
        // Runs when the user leaves with the home button or similar; notice data is fetched only
        // after certification has reached its result step.
        setNotification();
    }

    /**
     * BladeMenuFragmentからのコールバック
     * 各メニューのボタンタッチ時の処理
     * @param info 押下されたボタンのタグ情報
     */
    @Override
    public void onTouchedMenu(int info) {
        // Plays the click sound, maps the main menu button id to a URL from ResourceManager, stops
        // SWF playback, closes both menus and loads the URL in the web fragment.
        String nextUrl = null;
        BladeWebFragment webFragment = (BladeWebFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_web);

        if (mSoundPlayer != null) {
            mSoundPlayer.awaitSound("se_click", true);
        }

        switch( info ){
            case BladeMenuFragment.BUTTON_ID_HOME:
                //ホーム
                nextUrl = ResourceManager.getInstance().getUrl("url_home");
                break;
            case BladeMenuFragment.BUTTON_ID_MISSION:
                //挑戦
                nextUrl = ResourceManager.getInstance().getUrl("url_mission");
                break;
            case BladeMenuFragment.BUTTON_ID_SUMMON:
                //召喚
                nextUrl = ResourceManager.getInstance().getUrl("url_summon");
                break;
            case BladeMenuFragment.BUTTON_ID_GUILD:
                //ギルド
                nextUrl = ResourceManager.getInstance().getUrl("url_guild");
                break;
            case BladeMenuFragment.BUTTON_ID_BATTLE:
                //闘技場
                nextUrl = ResourceManager.getInstance().getUrl("url_battle");
                break;
            default:
            break;
        }

        //一旦ゲーム再生を共通で終わらせる
        StopSwf(0);
        // The sub-menu and rotation menu close for every button, including an unknown id.
        closeSubMenu();
        mRotationMenuFragment.closeMenu();

        // nextUrl stays null for an unmatched id or when the URL key has no entry, and then only
        // the menus close.
        if(nextUrl != null) {
            webFragment.loadUrl(nextUrl);
        }

    }

    /**
     * BladeSubMenuFragmentからのコールバック
     * 各メニューのボタンタッチ時の処理
     * @param info 押下されたボタンのタグ情報
     */
    @Override
    public void onTouchedSubMenu(int info) {
        // Like onTouchedMenu but for sub-menu buttons. The option button opens the option screen
        // instead of loading a URL, and the items button tries the quest URL before the item URL.
        String nextUrl = null;
        boolean isOption = false;
        BladeWebFragment webFragment = (BladeWebFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_web);

        if (mSoundPlayer != null) {
            mSoundPlayer.awaitSound("se_click", true);
        }

        switch( info ){
            case BladeSubMenuFragment.BUTTON_ID_PROFILE:
                //ステータス
                nextUrl = ResourceManager.getInstance().getUrl("url_profile");
                break;
            case BladeSubMenuFragment.BUTTON_ID_FRIEND:
                //フレンド
                nextUrl = ResourceManager.getInstance().getUrl("url_friend");
                break;
            case BladeSubMenuFragment.BUTTON_ID_COLLECTION:
                //コレクション
                nextUrl = ResourceManager.getInstance().getUrl("url_collection");
                break;
            case BladeSubMenuFragment.BUTTON_ID_RANKING:
                //ランキング
                nextUrl = ResourceManager.getInstance().getUrl("url_ranking");
                break;
            case BladeSubMenuFragment.BUTTON_ID_PARTY:
                //編成
                nextUrl = ResourceManager.getInstance().getUrl("url_party");
                break;
            case BladeSubMenuFragment.BUTTON_ID_ENHANCE:
                //合成
                nextUrl = ResourceManager.getInstance().getUrl("url_fusion");
                break;
            case BladeSubMenuFragment.BUTTON_ID_SELL:
                //売却
                nextUrl = ResourceManager.getInstance().getUrl("url_sell");
                break;
            case BladeSubMenuFragment.BUTTON_ID_OPTION:
                //オプション
                isOption = true;
                break;
            case BladeSubMenuFragment.BUTTON_ID_RAID:
                //レイド
                nextUrl = ResourceManager.getInstance().getUrl("url_raid");
                break;
            case BladeSubMenuFragment.BUTTON_ID_ITEMS:
                //クエスト
                nextUrl = ResourceManager.getInstance().getUrl("url_quest");

                //クエストのURLがなければアイテム
                if( nextUrl == null ){
                    //アイテム
                    nextUrl = ResourceManager.getInstance().getUrl("url_item");
                }
                break;
            case BladeSubMenuFragment.BUTTON_ID_SHOP:
                //ショップ
                nextUrl = ResourceManager.getInstance().getUrl("url_shop");
                break;
            case BladeSubMenuFragment.BUTTON_ID_HELP:
                //ヘルプ
                nextUrl = ResourceManager.getInstance().getUrl("url_help");
                break;
            default:
            break;
        }

        // The option branch opens the option fragment over the current page and leaves SWF
        // playback running; every other branch stops it first.
        if (isOption) {
            this.showOptionFragment();
            closeSubMenu();
            mRotationMenuFragment.closeMenu();
        } else {
            //一旦ゲーム再生を共通で終わらせる
            StopSwf(0);
            closeSubMenu();
            mRotationMenuFragment.closeMenu();

            if(nextUrl != null) {
                webFragment.loadUrl(nextUrl);
            }
        }

    }

    private void closeSubMenu() {
        try {
            // Hides the sub-menu and its background only when the sub-menu is visible. An
            // IllegalStateException from the transaction, such as a commit after state has been
            // saved, is logged and ignored.
            boolean visibility = mSubMenuFragment.isVisible();
            if (visibility==true) {

                BackgroundViewManager.getInstance().setVisibility(false);

                FragmentManager fragmentManager = getSupportFragmentManager();
                //HideSubMenu
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(mSubMenuFragment);
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            Trace.log(Log.ERROR, "closeSubMenu Error!!", e);
        }
    }

    /**
     * Shows or hides the sub-menu and switches the shared background view to match.
     */
    @Override
    public void openSubMenu(boolean visibility) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        //ShowSubMenu
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(visibility){
            transaction.show(mSubMenuFragment);
        } else{
            transaction.hide(mSubMenuFragment);
        }

        // The background changes at once, while the fragment show or hide runs when the committed
        // transaction executes.
        BackgroundViewManager.getInstance().setVisibility(visibility);

        transaction.commit();
    }

    /**
     * Reports the sub-menu fragment's current visibility; closeSubMenu and changeMenu check the
     * same state.
     */
    public boolean isSubMenuVisibled(){
        return mSubMenuFragment.isVisible();
    }

    /**
     * 戻るボタンの処理を再定義
     * 前画面へ戻る/確認ダイヤログ
     */
    @Override
    public void onBackPressed() {
        // While the loading view is active the back key is swallowed. Otherwise it closes, in this
        // order, an open option or purchase screen, an open history screen, or the most recent
        // saved URL, and only when none apply asks whether to exit.
        if(LoadingViewManager.getInstance().isLoading() == false){
            Fragment fragment = null;
            FragmentManager fragmentManager = getSupportFragmentManager();

            // オプション画面が開かれているか
            fragment = fragmentManager.findFragmentById(R.id.fragment_option);
            if( fragment != null && fragment.isAdded() ){
                // The "id" argument tells the two screens apart: 1 for options and 2 for purchase.
                // Any other value falls through to the checks below.
                int type = fragment.getArguments().getInt("id");
                if( type == 1 ){
                    // オプションのクローズ
                    ((BladeOptionFragment)fragment).onClose();
                    return;
                }
                else if(type == 2){
                    //購入画面のクローズ
                    ((BladePurchaseFragment)fragment).onClose();
                    return;
                }
            }
            // History画面が開かれているか
            fragment = fragmentManager.findFragmentById(R.id.fragment_history);
            if( fragment != null && fragment.isAdded() ) {
                final BladeHistoryFragment historyFragment = (BladeHistoryFragment)fragment;
                // Historyのクローズ
                historyFragment.onClose();
                return;
            }

            BladeWebFragment webFragment = (BladeWebFragment)fragmentManager.findFragmentById(R.id.fragment_web);
            if( webFragment != null ){
                // pop returns the previous URL or null. A non-null URL stops SWF playback and is
                // loaded instead of exiting.
                String url = BackUrlManager.getInstance().pop();
                if(url != null ){
                    StopSwf(0);
                    webFragment.loadUrl(url);
                    return;
                }
            }

            showConfirmationExit();
        }
    }

    /**
     * 下部メニュー用のFragmentを表示
     */
    public boolean changeMenu(boolean visibility){

        // Shows or hides the bottom and rotation menus on the UI thread, without animation or
        // back-stack entry, and returns the visibility seen before the call.
        boolean ret = mMenuFragment.isVisible();

        // When the requested state equals the current one, nothing is queued and the returned
        // value equals the argument.
        if( ret != visibility ){

            if (visibility) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The paused check runs inside the Runnable, so a change requested just
                        // before onPause can still be dropped.
                        if (!mPaused) {
                            mMenuFragment.onTouchEnabled(true);
                            mRotationMenuFragment.onTouchEnabled(true);
                            mSubMenuFragment.onTouchEnabled(true);

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();

                            transaction.show(mMenuFragment);
                            transaction.show(mRotationMenuFragment);
                            transaction.commit();

                            // Gives the web view room for the menu bar; hiding passes 0 so the web
                            // view uses the full height.
                            mWebFragment.setWebViewLayout(mMenuHeight);
                        }
                    }
                });
            }
            else{
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!mPaused) {
                            mMenuFragment.onTouchEnabled(false);
                            mRotationMenuFragment.onTouchEnabled(false);
                            mSubMenuFragment.onTouchEnabled(false);

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();

                            transaction.hide(mMenuFragment);
                            transaction.hide(mRotationMenuFragment);
                            transaction.commit();

                            // A visible sub-menu and the rotation menu are closed too, so no
                            // sub-menu is left open without its menu bar.
                            if(mSubMenuFragment.isVisible()){
                                closeSubMenu();
                                mRotationMenuFragment.closeMenu();
                            }

                            mWebFragment.setWebViewLayout(0);
                        }
                    }
                });
            }
        }

        return ret;
    }

    /**
     * Fragmentを表示（スライドして表示）
     */
    public boolean setMenuVisibility(boolean visibility){
        // Like changeMenu but with slide animations, a back-stack entry and no paused check; it
        // returns the visibility before the call.
        boolean ret = mMenuFragment.isVisible();

        if( visibility != ret ){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if(visibility){
                // Touch is turned on for all three menu fragments before the show is committed,
                // and turned off before a hide.
                mMenuFragment.onTouchEnabled(true);
                mRotationMenuFragment.onTouchEnabled(true);
                mSubMenuFragment.onTouchEnabled(true);

                transaction.setCustomAnimations(R.anim.menu_enter, R.anim.menu_exit);
                transaction.show(mMenuFragment);
                transaction.show(mRotationMenuFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Only the web view resize is posted to the UI thread; the fragment transaction is
                // committed directly from the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebFragment.setWebViewLayout(mMenuHeight);
                    }
                });
            } else{
                mMenuFragment.onTouchEnabled(false);
                mRotationMenuFragment.onTouchEnabled(false);
                mSubMenuFragment.onTouchEnabled(false);

                transaction.setCustomAnimations(R.anim.menu_enter, R.anim.menu_exit);
                transaction.hide(mMenuFragment);
                transaction.hide(mRotationMenuFragment);

                // closeSubMenu commits its own transaction before this one, so the sub-menu is
                // hidden separately from the menu bar.
                if(mSubMenuFragment.isVisible()){
                    closeSubMenu();
                    mRotationMenuFragment.closeMenu();
                }

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebFragment.setWebViewLayout(0);
                    }
                });
            }
            // Adding to the back stack means the back key can undo the menu change through the
            // fragment manager.
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return ret;
    }

    public boolean isPlaySoundEffect() {
        return mPlaySoundEnabled;
    }

    public boolean isPlayBackgroundMusic() {
        return mPlayBGMEnabled;
    }

    /**
     * These setters change only the in-memory flags; the stored preferences read in onCreate are
     * not updated here.
     */
    public void setPlaySoundOption(boolean enabled) {
        mPlaySoundEnabled = enabled;
    }

    public void setPlayBackgroundMusicOption(boolean enabled) {
        mPlayBGMEnabled = enabled;
    }

    public void setRenderingSettings(boolean enabled) {
        mRenderingEnabled = enabled;
    }

    /**
     * False while the history screen is shown, true otherwise.
     */
    public boolean isRendering() {
        return mRenderingEnabled;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Stores any step value, including INIT (-1); setNotification reads it.
     */
    public void setCertification(int certify) {
        mCertification = certify;
    }

    public void setJsCallback(String callback) {
        mJsCallback = callback;
    }

    /**
     * 端末のフォーカスを決定する
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus resumes the scene whether or not the activity is paused; losing focus only
        // records the flag and does not pause anything.
        super.onWindowFocusChanged(hasFocus);

        // フォーカス
        mHasFocus = hasFocus;
        if (mHasFocus) SceneManager.getInstance().resume(false);
    }

    /**
     * 戻る/メニューの長押し処理
     * 完全終了
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press always consumes the event; it opens the exit confirmation only when
        // the loading view is not active.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (LoadingViewManager.getInstance().isLoading() == false) {
                showConfirmationExit();
            }
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    public void processEnd() {
        // Fetches notice data, asks ConfigManager to mark the app for destruction, removes the
        // touch listener, clears the certify task and finishes. A NullPointerException anywhere in
        // that chain is logged and the remaining steps, including finish, are skipped.
        try {
            setNotification();
            ConfigManager.getInstance().requestAppDestroy();
            mTouchEventView.setOnTouchListener(null);
            AsyncTaskDestroy();
            finish();
        } catch (NullPointerException e) {
            Trace.log(Log.ERROR, "", e);
        }
    }

    /**
     * 終了確認ダイヤログ表示
     */
    private void showConfirmationExit(){
        // Builds the exit confirmation dialog; a positive answer dismisses it and runs processEnd,
        // a negative one only dismisses it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Any earlier dialog with the same tag is removed in the same transaction, so only one
        // confirmation is shown at a time.
        Fragment prev = fragmentManager.findFragmentByTag("BladeDialogFragment");
        if( prev != null ){
            transaction.remove(prev);
        }
        // スタックに追加
        transaction.addToBackStack(null);

        // Bladeゲーム終了確認ダイヤルだけ出す
        mDialog = BladeDialogFragment.newInstance(getString(R.string.game_title), getString(R.string.game_exit_message));
        if( mDialog != null ){

            mDialog.setDialogListener(new BladeDialogFragmentListener() {

                @Override
                public void onPositiveClick() {
                    // The dialog is found again by tag instead of through mDialog, which is
                    // cleared here before processEnd runs.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("BladeDialogFragment");
                    // ダイヤログ(fragment)削除
                    if( fragment != null && fragment instanceof DialogFragment ){
                        ((DialogFragment)fragment).dismiss();
                    }

                    mDialog = null;

                    processEnd();
                }

                @Override
                public void onNegativeClick() {
                    // Cancelling only dismisses and forgets the dialog; the app keeps running.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("BladeDialogFragment");
                    // ダイヤログ(fragment)削除
                    if( fragment != null && fragment instanceof DialogFragment ){
                        ((DialogFragment)fragment).dismiss();
                    }

                    mDialog = null;
                }
            });

            // show(transaction, tag) adds the dialog to the prepared transaction and commits it,
            // so the removal, back-stack entry and show happen together.
            mDialog.show(transaction, "BladeDialogFragment");
        }
    }

    private void setLocale(Locale locale) {
        // Sets the JVM default locale and updates the base context's resources so later resource
        // lookups use the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    // ロケールデータ格納参照
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A configuration change can reset the resource locale, so the app's chosen locale is
        // applied again.
        setLocale(BladeUtility.getLocale(getApplicationContext()));
    }

    /**
     * オープニング動画再生指示
     */
    public void playOpeningMovie() {
        // Switches the scene manager to the "_native_op_" scene with no extra arguments.
        SceneManager.getInstance().changeScene("_native_op_", null, null);
    }

    public void transitionStartScreen() {

        // The menus are hidden at once; the remaining reset is posted to mHandler and runs later
        // on the main thread.
        setMenuVisibility(false);
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                BladeWebFragment webFragment = (BladeWebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                // The web fragment is marked as failed and its web view hidden before the
                // certification step goes back to INIT.
                webFragment.setFailureReceived();
                WebView wv = webFragment.getWebView();
                if(wv!=null) {
                    wv.setVisibility(View.GONE);
                }

                MovieManager.getInstance().setBackgroundImage("");

                setCertification(BLADE_SEQUENCE_INIT);
                SceneManager.getInstance().clear();
                // Re-arms the one-shot touch login before the title scene starts, so the next
                // touch on the movie view starts certification again.
                touchGameLogin();
                SceneManager.getInstance().changeScene("title", null, null);

                if (Trace.isDebugStaging()) {
                    DebugUtils.setDebugEditVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setSwfTouchMode(final String touch) {
        // Runs on the main thread through mHandler. The "web" mode first gives the web view focus
        // so touches reach it, and every mode is then passed to the surface view.
        if (mSurfaceView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ("web".equals(touch)) {
                        BladeWebFragment webFragment = (BladeWebFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                        WebView webView = webFragment.getWebView();
                        if(webView != null) {
                            // タッチイベントがWebViewに届くようにフォーカスを与える
                            webView.requestFocus(View.FOCUS_DOWN);
                        }
                    }

                    mSurfaceView.setTouchMode(touch);
                }
            });
        }
    }

    /**
     * Passes the variables string to the surface view on the main thread; does nothing when the
     * surface view is null.
     */
    public void setSwfVariables(final String variables) {

        if (mSurfaceView != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mSurfaceView.setSwfVariables(variables);
                }
            });
        }
    }

    /**
     * Posts the label to the surface view's setSwfLabel on the main thread.
     */
    public void setSwfLebel(final String label){

        if (mSurfaceView != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mSurfaceView.setSwfLabel(label);
                }
            });
        }
    }

    /**
     * Unlike the other SWF helpers this calls the surface view directly, on the caller's thread,
     * and passes resizemode before jscallback.
     */
    public void playSwf(String dir, String file, boolean isandroid, String jsonparam, String touch, int reflexiontime, String drawmode, String jscallback, String resizemode) {
        if (mSurfaceView != null) {

            mSurfaceView.PlaySwf(dir, file, jsonparam, touch, reflexiontime, drawmode, resizemode, jscallback);
        }
    }

    /**
     * Posts a replay of the current SWF to the main thread.
     */
    public void ReplaySwf() {

        if (mSurfaceView != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    mSurfaceView.ReplaySwf();
                }
            });
        }
    }

    /**
     * Stops playback only when the surface view is visible and its game setup has finished;
     * otherwise the call does nothing.
     */
    public void StopSwf(int mode) {
        if (mSurfaceView != null && mSurfaceView.getVisibility() == View.VISIBLE) {

            if (mSurfaceView.isInitGameFinished()) {
                mSurfaceView.StopSwf(mode);
            }
        }
    }

    /**
     * ムービー終了後のコールバック
     * @param url 読み込むURL
     */
    public void callbackLoadUrl(String url) {
        // Runs after a movie: the movie listener is cleared and the scene resumed before the URL,
        // if any, is loaded into the web view.
        MovieManager.getInstance().setMovieListener(null);
        SceneManager.getInstance().resume(true);

        if (url != null) {
            BladeWebFragment webFragment = (BladeWebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_web);
            WebView wv = webFragment.getWebView();
            if(wv != null) {
                wv.loadUrl(url);
            }
        }
    }

    /**
     * 購入画面を閉じた後のコールバック
     * @param jsCallback 呼び出すJavaScript関数名
     */
    public void callbackPurchaseClose(final String jsCallback) {
        // Releases the purchase manager, then calls the named JavaScript function with no
        // arguments and shows the menus again.
        PurchaseManager.getInstance().dispose();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BladeWebFragment webFragment = (BladeWebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                WebView wv = webFragment.getWebView();
                if(wv != null) {
                    if (jsCallback != null) {
                        // For example a callback "onClosed" becomes the URL
                        // "javascript:onClosed()".
                        wv.loadUrl(String.format("javascript:%s()", jsCallback));
                    }
                }
            }
        });

        // changeMenu posts its own Runnable, which runs on the UI thread only if the activity is
        // not paused at that time.
        changeMenu(true);
    }

    /**
     * Creates one folder level under the app's files folder; the parent must already exist.
     */
    public void makeDir(Context context, String name){

        String path = context.getFilesDir().toString();
        File dirFile = new File(path+"/"+name);
        if ( !dirFile.exists() ) {
            dirFile.mkdir(); // 最終要素のないディレクトリを作成する
        }
    }

    /**
     *
     * SWFコマンド処理
     *
     * ・result
     * SWFの結果をJSコールバックへ渡す
     *
     * ・callback
     * 指定のJS関数を呼び出す
     *
     * ・sound
     * サウンド再生
     *
     * ・toast
     * トースト表示
     *
     */
    public void processCommand(String cmd, String result) {

        try {
            // Handles commands coming from SWF playback. For "result" and "callback" the text is
            // parsed as JSON; a parse failure or a missing field is logged and ignored.
            Trace.log(Log.INFO, result);

            if ("result".equals(cmd)) {
                // "result" sends the "params" string to the JavaScript callback stored on the
                // surface view by PlaySwf.
                JSONObject params = new JSONObject(result);
                String resultParams = params.getString("params");

                // SWF アクション実行 JS コールバック処理
                CallbackManager cbManager = CallbackManager.getInstance();
                cbManager.execJsCallback(mSurfaceView.getJsCallback(), resultParams);
            }
            else if ("callback".equals(cmd)) {
                // "callback" names the JavaScript function in the "function" field instead of
                // using the stored one.
                JSONObject params = new JSONObject(result);
                String function = params.getString("function");
                String resultParams = params.getString("params");

                // SWF アクション実行 JS コールバック処理
                CallbackManager cbManager = CallbackManager.getInstance();
                cbManager.execJsCallback(function, resultParams);
            }
            else if ("sound".equals(cmd)) {
                // "sound" plays the file named in the "filename" field, if a sound player exists.
                JSONObject params = new JSONObject(result);
                String filename = params.getString("filename");

                //サウンド処理
                if(mSoundPlayer!=null) {
                    mSoundPlayer.awaitSound(filename, true);
                }
            }
            else if ("toast".equals(cmd)) {
                // "toast" shows the raw result text, not a parsed field.
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            }
            else {
                Trace.log(Log.ERROR, "Unsupported command " + cmd + " , param: " + result);
            }
        } catch (JSONException e) {
            Trace.log(Log.ERROR, "gameswf callback error.", e);
        }
    }


    /**
     *
     * 非同期タスク削除呼び出し
     *
     */
    private void AsyncTaskDestroy() {
        // タスクを破棄
        mCertifyTask = null;
    }

    /**
     * 認証処理
     */
    private void onCertify() {

        // Shows the auth image, removes the touch listener so a second touch cannot start another
        // run, and starts certification through CertifyManager, keeping the returned task until it
        // finishes.
        LoadingViewManager.getInstance().setAuthVisibility(View.VISIBLE);

        // タッチイベント無効
        mTouchEventView.setOnTouchListener(null);

        if (Trace.isDebugStaging()) {
            // In debug staging builds the certification URL is switched first.
            DebugUtils.changeCertifyUrl(getApplicationContext());
        }

        final BladeActivity activity = this;

        mCertifyTask = CertifyManager.getInstance().startCertify(getApplicationContext(), new BladeCertifyListener() {

            @Override
            public void certifyProgress(Integer... progress) {

            }

            @Override
            public void certifyFinished(int code) {

                // A banned-player code follows the same path as success: the auth image is hidden,
                // notification data saved, the notification service started, tips requested and
                // the web fragment's first page loaded.
                if (code == CertifyManager.CERTIFY_SUCCESS || code == CertifyManager.CERTIFY_BAN_PLAYER ) {


                    // 開発用
                    if (Trace.isDebugStaging()) {
                        DebugUtils.setDebugEditVisibility(View.GONE);
                    }

                    LoadingViewManager.getInstance().setAuthVisibility(View.GONE);
                    // 通知に必要な情報の保存
                    ResourceManager.getInstance().saveNotification(getApplicationContext());

                    // 通知設定
                    Intent intent = new Intent(activity, BladeNotificationService.class);
                    // The notification service starts only after a successful certification.
                    startService(intent);

                    // TIPS
                    ResourceManager.getInstance().getTipsContent();

                    // Webを開始
                    BladeWebFragment webFragment = (BladeWebFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                    if (webFragment != null) {
                        webFragment.initloadUrl();
                    }
                }
                else {
                    // On failure the scene is paused and a dialog chosen from the low four bits of
                    // the code is shown, unless the activity is finishing.
                    SceneManager.getInstance().pause(false);

                    // For example code 0x23 gives status 3 here and 0x20 as the high part used
                    // below.
                    int status = code & 0x0f;

                    if( !isFinishing() ){

                        // 失敗
                        if( status == CertifyManager.CERTIFY_ERROR_SERVERTIME) {
                            // ローカル時間が不正事象
                            DialogManager.getInstance().showInvalidLocalTimeDialog();
                        }
                        else if( status == CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE){
                            // アップデート必要事象
                            DialogManager.getInstance().showRequireUpdateDialog();
                        }
                        else if( status == CertifyManager.CERTIFY_ERROR_MAINTENANCE){
                            // メンテナンス
                            DialogManager.getInstance().showMaintenanceDialog();
                        }
                        else if( status == CertifyManager.CERTIFY_BLOCK_DEVICE){
                            // 端末ブロック
                            DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
                        }
                        else {
                            // The high nibble picks the code shown in the message.
                            int errorType = code & 0xf0;
                            if (errorType == CertifyManager.CERTIFY_ERROR_NETWORK_EXCEPTION){
                                errorType = 52000;
                            }
                            else if (errorType == CertifyManager.CERTIFY_ERROR_NETWORK_CRYPTOEXCEPTION){
                                errorType = 52100;
                            }else if (errorType == CertifyManager.CERTIFY_ERROR_NETWORK_JSONEXCEPTION){
                                errorType = 52200;
                            }else{
                                errorType = 0;
                            }
                            // The mapped value, or 0 when no network constant matches, is
                            // formatted into the connection error message.
                            String message = String.format(getString(R.string.initialize_error_connection_code), errorType);
                            DialogManager.getInstance().showNetworkErrorDialog(message);
                        }
                    }

                }

                // The task reference is cleared after every finished run, success or failure;
                // certifyError does not clear it.
                AsyncTaskDestroy();
            }

            @Override
            public void certifyError() {
                // certifyError shows only the generic connection error message and does not pause
                // the scene.
                if( !isFinishing() ){
                    String message = getString(R.string.initialize_error_connection);
                    DialogManager.getInstance().showNetworkErrorDialog(message);
                }
            }
        });
    }

    // タッチで認証を開始する
    private void touchGameLogin() {

        // Any touch event on the movie view, even the first down, starts certification and is
        // consumed; onCertify removes this listener so it fires once.
        mTouchEventView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                onCertify();
                return true;
            }
        });
    }

    /**
     * メイン画面からHistory画面表示
     * @param history 全体ヒストリーデータ
     */
    public void showHistoryFragment(final ArrayList<HistoryItem> history){
        // Shows the history screen on the UI thread and stops rendering while it is open.
        runOnUiThread(new Runnable(){

            @Override
            public void run() {

                BladeHistoryFragment historyFragment = new BladeHistoryFragment();

                // PrivateオプションValue設定
                Bundle bundle = new Bundle();
                bundle.putSerializable("history", history );
                historyFragment.setArguments(bundle);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.fragment_history, historyFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The named back-stack entry lets the fragment manager pop the history screen.
                transaction.addToBackStack("FragmentHistory");
                transaction.commit();
                // History表示中は描画を停止
                mRenderingEnabled = false;
            }
        });
    }

    /**
     * Closes an open history screen and turns rendering back on, even when no history screen was
     * showing.
     */
    public void closeHistory() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // History画面が開かれているか
        Fragment historyFragment = fragmentManager.findFragmentById(R.id.fragment_history);
        if( historyFragment != null && historyFragment.isAdded() ){
            ((BladeHistoryFragment)historyFragment).onClose();
        }

        mRenderingEnabled = true;
    }


    /**
     * メイン画面からオプション表示
     */
    public void showOptionFragment(){
        // The "id" value 1 marks this as the option screen for onBackPressed. The listener pauses
        // the scene and hides the menus while a video runs, then reverses both afterwards.
        BladeOptionFragment opFragment = new BladeOptionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("id", 1);
        opFragment.setArguments(bundle);
        opFragment.setOptionFragmentListener(new BladeMovieStatusListener() {
            @Override
            public void setVideoStatus(boolean enabled) {
                if (enabled) {
                    SceneManager.getInstance().pause(true);
                    changeMenu(false);
                } else {
                    SceneManager.getInstance().resume(true);
                    changeMenu(true);
                }
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.replace(R.id.fragment_option, opFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("FragmentOption");
        transaction.commit();
    }

    /**
     * メイン画面からPurchase表示
     */
    public void showPurchaseFragment(final String product, final String webCallback){
        // Initializes the purchase manager and shows the purchase screen only from its success
        // callback; failures show a dialog chosen by the response code.
        PurchaseManager.getInstance().init(this, getApplicationContext(), new PurchaseManager.OnFinishedListener() {

            @Override
            public void purchaseSuccess(String productId) {
                BladePurchaseFragment purchaseFragment = new BladePurchaseFragment();

                // PrivateオプションValue設定
                Bundle bundle = new Bundle();
                // The product, the web callback name and id 2 travel as arguments, and id 2 is how
                // onBackPressed and reshowPurchaseFragment recognize this screen.
                bundle.putString("points", product);
                bundle.putString("callback", webCallback);
                bundle.putInt("id", 2);
                purchaseFragment.setArguments(bundle);
                purchaseFragment.setPurchaseFragmentListener(new BladeMovieStatusListener() {
                    @Override
                    public void setVideoStatus(boolean enabled) {
                        // Only the enabled case is handled: a video hides the menus, and nothing
                        // shows them again here.
                        if (enabled) {
                            changeMenu(false);
                        }
                    }
                });

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                transaction.replace(R.id.fragment_option, purchaseFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack("FragmentPurchase");
                transaction.commit();
            }

            @Override
            public void purchaseFailed(int response) {
                String title = null;
                String message = null;
                // Unknown codes fall through to the same generic error text as
                // RESULT_NOT_INITIALIZED.
                switch (response) {
                    case PurchaseManager.RESULT_ACCEPT:
                        title = getString(R.string.purchase_alert_title);
                        message = getString(R.string.purchase_market_please_accept);
                        break;
                    case PurchaseManager.RESULT_RUNNING:
                        title = getString(R.string.purchase_alert_title);
                        message = getString(R.string.purchase_alert_message);
                        break;
                    case PurchaseManager.RESULT_NOT_SUPPORTED:
                        title = getString(R.string.purchase_market_billing_unavailable_title);
                        message = getString(R.string.purchase_market_billing_unavailable_message);
                        break;
                    case PurchaseManager.RESULT_NOT_INITIALIZED:
                    default:
                        title = getString(R.string.purchase_alert_title);
                        message = getString(R.string.purchase_error_message);
                        break;
                }

                if( !isFinishing() ) {
                    DialogManager.getInstance().showDialog(title, message);
                }
            }


            @Override
            public void purchaseFailed(int response, String productID) {

            }

        } );
    }

    /**
     * Does nothing unless the option container holds the purchase screen (id 2); then it closes
     * that screen and starts the purchase flow again with the new product and callback.
     */
    public void reshowPurchaseFragment(final String product, final String webCallback) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_option);
        if (fragment == null || fragment.isAdded() == false) {
            return;
        }
        if (fragment.getArguments().getInt("id") != 2) {
            return;
        }
        ((BladePurchaseFragment)fragment).onClose();

        showPurchaseFragment(product, webCallback);
    }

    public void setNotification(){
        // Returns at once unless certification has reached its result step (3), and also when no
        // notice URL is known.
        if (getCertification() != BLADE_SEQUENCE_CERTIFYRESULT) {
            return;
        }

        String noticeUrl = ResourceManager.getInstance().getUrl("notice_url");
        if (noticeUrl != null) {
            // The fetch runs as a task with empty success and failure handlers, so its outcome is
            // not reported here.
            new NotificationFetchTask(this, new NotificationListener() {
                @Override
                public void onNotificationSuccess() {
                }

                @Override
                public void onNotificationFail() {
                }
            }).execute(noticeUrl);
        }
    }

    public void resetNotification() {
        // The preference holds a JSON object whose object-valued entries may carry a "message".
        // For each message an alarm intent is rebuilt and cancelled, and the preference is then
        // removed even if parsing failed.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String notification = preferences.getString("blade_notification", null);
        if (notification != null) {
            try {
                JSONObject jsonObject = new JSONObject(notification);
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Entries whose value is not a JSON object, or whose message is null, are
                    // skipped.
                    if (jsonObject.get(key) instanceof JSONObject) {
                        JSONObject entry = jsonObject.getJSONObject(key);
                        if (!entry.isNull("message")) {
                            String message = entry.getString("message");
                            Intent notificationIntent = new Intent(this, BladeNotificationReceiver.class);
                            // The message becomes the intent type, and action, type and component
                            // decide which PendingIntent matches, so each message cancels its own
                            // alarm.
                            notificationIntent.setType(message);
                            notificationIntent.setAction("com.wol.action.BLADE_NOTIFICATION_RECEIVER");
                            PendingIntent sender;
                            // From API 31 a PendingIntent must declare its mutability, so
                            // FLAG_IMMUTABLE is added there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                sender = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                sender = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            try {
                                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                                // A failure while cancelling one alarm is ignored and the loop
                                // goes on to the next entry.
                                am.cancel(sender);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Trace.log(Log.ERROR, "", e);
            }
            // Remove notification
            SharedPreferences.Editor editor = preferences.edit();
            // commit writes the removal synchronously before returning.
            editor.remove("blade_notification").commit();
        }
    }

    // ガベージを回収してWebViewのメモリを解放
    public void IntervalGC() {
        // Requests a garbage collection and asks the web view to free memory; the web fragment
        // must already be attached.
        System.gc();

        BladeWebFragment webFragment = (BladeWebFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        WebView wv = webFragment.getWebView();
        if(wv != null) {
            wv.freeMemory();
        }
    }

    public boolean checkFreeMemory() {
        // Reports low memory when available memory is under twice the system's low-memory
        // threshold, and always returns false once ConfigManager reports the app destroyed.
        final long threshold_rate = 2; // threshold * 2
        boolean rc = false;
        if (!ConfigManager.getInstance().isAppDestroyed()) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
            // For example a threshold of 100,000,000 bytes sets the limit at 200,000,000, so
            // 150,000,000 available returns true.
            activityManager.getMemoryInfo(meminfo);
            // 空きメモリが閾値の2倍を下回ったらメモリ不足とする
            if (meminfo.availMem < (int) (meminfo.threshold * threshold_rate)) {
                rc = true;
            }
        }
        return rc;
    }

    private String findAppID() {
        // Always returns "blade"; onCreate stores it in the options.
        return "blade";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results with PurchaseManager.RC_REQUEST go to the purchase flow; all others go
        // to the framework. A NullPointerException from either path is logged.
        try {
            if ( requestCode == PurchaseManager.RC_REQUEST ) {
                PurchaseManager.getInstance().continuePurchaseFlow(requestCode, resultCode, data);
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (NullPointerException e) {
            Trace.log(Log.ERROR, "", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent, including one that only re-opens the activity, is passed to
        // AteamIdManager's login handler.
        AteamIdManager.getInstance().onLoginSuccess(intent);    //AteamIdの認証後イベント
    }

    /**
     * Euclid's algorithm.
     */
    private int calcgcd(int m, int n) {
        // Works by recursion on the remainder: calcgcd(320, 416) → (416, 320) → (320, 96) → (96,
        // 32) → (32, 0) → 32. With n = 0 it returns m unchanged.
        if (n != 0) {
            return calcgcd(n, m % n);
        } else {
            return m;
        }
    }

}
