/*
 * Runs the start-up authentication sequence on an AsyncTask and reports an int status to a
 * BladeCertifyListener. In the background the task fetches init info (following one redirect) and
 * stops on required update or maintenance. Otherwise it posts to the key endpoint, stores the
 * shared key and server time, posts auth, loads resources and initializes ResourceManager. Results
 * stay in singleton fields (auth object, clear-launch and reward flags, server time) for later
 * reads. setScreenHeight should be called before startCertify because both heights go with the
 * init request. On the UI thread, onPostExecute swaps the status for CERTIFY_ERROR_SERVERTIME when
 * the device clock is an hour or more ahead of the server.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.tordalix.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 認証処理を管理するクラスです
 * 認証結果はこのクラスにて蓄積されていきます <br>
 * 認証完了後に認証結果を元にディスパッチャーにて振り分け処理が行われます
 */
public class CertifyManager {

    // 認証結果
    public static final int CERTIFY_SUCCESS = 0; // 認証成功

    /**
     * Network failures OR one of 0x10/0x20/0x40 onto CERTIFY_ERROR_NETWORK. For example, a
     * BladeApiException gives 0x1|0x10 = 0x11, so status & 0xF is 1 and the high bits tell which
     * exception occurred.
     */
    public static final int CERTIFY_ERROR_NETWORK = 0x1; // 認証エラー ネットワークエラー
    public static final int CERTIFY_ERROR_SERVERTIME = 0x2; // 認証エラー 端末時間不正
    public static final int CERTIFY_ERROR_REQUIRE_UPDATE = 0x3; // 認証エラー 必須アップデートエラー
    public static final int CERTIFY_ERROR_MAINTENANCE = 0x4; // 認証エラー メンテナンス

    public static final int CERTIFY_BAN_PLAYER = 0x5; // Banプレイヤー
    public static final int CERTIFY_BLOCK_DEVICE = 0x6; // ブロック端末

    public static final int CERTIFY_ERROR_NETWORK_EXCEPTION = 0x10; // ネットワークエラー 認証例外
    public static final int CERTIFY_ERROR_NETWORK_CRYPTOEXCEPTION = 0x20; // ネットワークエラー 公開鍵暗号例外
    public static final int CERTIFY_ERROR_NETWORK_JSONEXCEPTION = 0x40; // ネットワークエラー JSON例外

    public static final int CERTIFY_ERROR_EXCEPTION = 0xCB20; // 認証例外
    public static final int CERTIFY_ERROR_CRYPTOEXCEPTION = 0xCB84; // 公開鍵暗号例外
    public static final int CERTIFY_ERROR_JSONEXCEPTION = 0xCBE8; // JSON例外

    private static String sInitUrl = null;
    private static String sMaintenanceUrl = null;

    /**
     * Default 0 until setScreenHeight runs. Both values are passed to each getInitInformation
     * call.
     */
    private static int mFullScreenHeight = 0;
    private static int mScreenHeight = 0;

    /** 自クラスのスタティックインスタンス */
    private static CertifyManager sSingleton = null;

    public static CertifyManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new CertifyManager();
        }
        return sSingleton;
    }

    /**
     * Set during certification only when init reports maintenance. DialogManager reads it to
     * choose its buttons.
     */
    public static String getMaintenanceUrl() {
        return sMaintenanceUrl;
    }

    public static void setMaintenanceUrl(String url) {
        sMaintenanceUrl = url;
    }

    public static void setScreenHeight(int fullScreenHeight, int screenHeight) {
        mFullScreenHeight = fullScreenHeight;
        mScreenHeight = screenHeight;
    }

    /**
     * Overwritten by each run. Holds the redirected response when the first one carried
     * redirect_url.
     */
    private JSONObject mInitJsonObj;
    private JSONObject mAuthJsonObj;

    // 起動ユーザーをクリアすべきかの判定
    private Boolean mClearLaunch = true;

    // 報酬が有効性の判定
    private Boolean mValidReward;

    // サーバー時間
    private String mServerTime;

    private CertifyManager() {
    }

    /**
     * 端末時間の正当性をチェックします nullとなる場合は初期化エラーが起きている為、falseを返す
     * 
     * @param time
     *            チェックを行う時間（GMT）
     * @return true 正当、false 不正
     */
    private boolean isValidLocalTime(String time) {

        // time is null when the run failed before the server's gmt field was read.
        if (time == null)
            return false;

        // UTCの比較
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long localTimeMills = local.getTime().getTime();

        // Parsed in GMT with pattern "yyyy-MM-dd HH:mm:ss", so a string in any other shape lands
        // in the ParseException branch.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            long serverTimeMills = format.parse(time).getTime();
            
            //1時間の許容範囲をもたせる
            if (localTimeMills < serverTimeMills + 3600000) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            Trace.log(Log.ERROR, "", e);
            return false;
        }
    }

    public JSONObject getAuthObject() {
        return mAuthJsonObj;
    }

    public Boolean getClearLaunch() {
        return mClearLaunch;
    }

    public Boolean getValidReward() {
        return mValidReward;
    }

    public void setValidReward(Boolean reward) {
        mValidReward = reward;
    }

    /**
     * 認証を開始します
     * 
     * @param listener
     */
    public CertifyAsyncTask startCertify(Context context, BladeCertifyListener listener) {
        // Each call creates a new task, because an AsyncTask may be executed only once.
        CertifyAsyncTask task = new CertifyAsyncTask(context);
        task.setListener(listener);
        task.execute();

        return task;
    }

    /**
     * 認証処理タスク内部クラス
     */
    public class CertifyAsyncTask extends AsyncTask<Void, Integer, Integer> {

        private Context mContext;
        private BladeCertifyListener mListener;

        public CertifyAsyncTask(Context context) {
            mContext = context;
        }

        /**
         * Each listener callback is skipped when no listener has been set.
         */
        public void callCertifyError() {
            if (mListener != null) {
                mListener.certifyError();
            }
        }

        public void callCertifyFinished(int status) {
            if (mListener != null) {
                mListener.certifyFinished(status);
            }
        }

        public void callCertifyProgress(Integer... progress) {
            if (mListener != null) {
                mListener.certifyProgress(progress);
            }
        }

        public void setListener(BladeCertifyListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... amount) {

            int ret = CERTIFY_SUCCESS;
            // Reset so that a failure before gmt is read leaves it null, and onPostExecute then
            // skips the clock check.
            mServerTime = null;

            try {

                // 初期化情報を取得
                BladeApiClient apiClient = new BladeApiClient(mContext);

                // 初期化情報を取得
                mInitJsonObj = apiClient.getInitInformation(mFullScreenHeight, mScreenHeight);

                // リダイレクト処理を行う
                if (!mInitJsonObj.isNull("redirect_url")) {
                    // Only one redirect is followed. A redirect_url in the second response is
                    // ignored.
                    String redirectUrl = mInitJsonObj.getString("redirect_url");
                    mInitJsonObj = apiClient.getInitInformation(redirectUrl, mFullScreenHeight, mScreenHeight);
                }

                //必須アップデートチェック
                if (mInitJsonObj.getString("is_require_update").equals("true")) {
                    return CERTIFY_ERROR_REQUIRE_UPDATE;
                }

                //メンテナンス
                if (mInitJsonObj.getString("is_maintenance").equals("true")) {
                    // Stored statically before returning so the maintenance dialog can offer the
                    // URL.
                    setMaintenanceUrl(mInitJsonObj.getString("maintenance_url"));
                    return CERTIFY_ERROR_MAINTENANCE;
                }

                // RSA公開鍵の読み込み
                JSONObject rsaPublicJson = apiClient.postRSAPublickey(mInitJsonObj.getString("init_url"));

                //共有キーを設定
                RsaKeyManager.getInstance().setSharedKey(rsaPublicJson.getString("hash"), mContext);

                //サーバー時間を記憶
                mServerTime = rsaPublicJson.getString("gmt");

                // 報酬使用可判定
                setValidReward(false);
                if (!rsaPublicJson.isNull("reward_android")) {
                    String rewardAndroid = rsaPublicJson.getString("reward_android");
                    if (rewardAndroid != null && rewardAndroid.equals("true")) {
                        setValidReward(true);
                    }
                }

                // 認証URLへのパスを取得
                String authUrl = rsaPublicJson.getString("url");

                // 認証を開始 ユーザーデータの取得パスを取得
                mAuthJsonObj = apiClient.postAuth(authUrl);

                // ブロック対象の端末
                if (mAuthJsonObj.getBoolean("isBlock")) {
                    // Returned before resources are loaded, so ResourceManager is not initialized
                    // for a blocked device.
                    return CERTIFY_BLOCK_DEVICE;
                }

                // ユーザ情報を読み込む
                JSONObject resources = apiClient.getResources(mAuthJsonObj.getString("resources"));

                // ユーザ情報を初期化する
                ResourceManager.init(mContext, resources, mServerTime);

                // 初回起動ユーザの取得
                if(!mAuthJsonObj.isNull("isClearLaunch")) {
                    // mClearLaunch keeps its previous value, true initially, when the key is
                    // absent or null.
                    mClearLaunch = mAuthJsonObj.getBoolean("isClearLaunch");
                }
                // APIの後処理
                apiClient.shutdownHttpAPI();

                if (resources.getBoolean("isBan")) {
                    return CERTIFY_BAN_PLAYER;
                }

                ret = CERTIFY_SUCCESS;

            } catch (BladeApiException e) {
                Trace.log(Log.ERROR, "", e);
                // Bitwise OR gives 0x11, CERTIFY_ERROR_CRYPTOEXCEPTION case gives 0x21, JSON case
                // 0x41.
                ret = CERTIFY_ERROR_NETWORK | CERTIFY_ERROR_NETWORK_EXCEPTION;
            } catch (CryptoException e) {
                Trace.log(Log.ERROR, "", e);
                ret = CERTIFY_ERROR_NETWORK | CERTIFY_ERROR_NETWORK_CRYPTOEXCEPTION;
            } catch (JSONException e) {
                Trace.log(Log.ERROR, "", e);
                ret = CERTIFY_ERROR_NETWORK | CERTIFY_ERROR_NETWORK_JSONEXCEPTION;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer status) {
            int stat = status;
            //端末時間が不正な場合
            if (mServerTime != null && !isValidLocalTime(mServerTime)) {
                stat = CERTIFY_ERROR_SERVERTIME;
            }
            callCertifyFinished(stat);
        }

        @Override
        protected void onPreExecute() {

        }
    }
}
