/*
 * Drives login, registration and logout against the ATEAM ID service for one Activity, keeping the
 * callback URL and registered id in Preferences. login records a post URL and a waiting flag.
 * registerPlayer then either posts the stored token at once or opens the login page. The callback
 * intent comes back through onLoginSuccess, which stores the URL and calls doRegisterPlayer.
 * Requests run through AteamIdApiClient, whose listeners show dialogs, navigate web fragments and,
 * when no server reply was decoded, restart device certification. init must run before
 * getInstance.
 */
package jp.co.evbelio.wol.ateamid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.co.evbelio.wol.crypto.ArcFourCipher;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.fragment.BladeWebFragment;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ATEAM IDのログイン／ログアウトと認証情報を管理する.
 */
public class AteamIdManager {
    /**
     * Replaced by each init call; getInstance throws until the first one.
     */
    private static AteamIdManager sSingleton;

    public static AteamIdManager getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("Instance not yet initialized. Call init() first.");
        }
        return sSingleton;
    }

    public static void init(Activity activity) {
        sSingleton = new AteamIdManager(activity);
    }

    protected final Activity mActivity;
    protected final Preferences mStore;
    /**
     * Target of the registration post. login sets it; it is cleared when that request finishes,
     * fails to start, or the callback finds it empty.
     */
    private String mPostUrl = null;
    /**
     * True between login and the end of registration; onLoginSuccess refuses callbacks while it is
     * false.
     */
    private boolean mWaitAuth = false;

    public AteamIdManager(Activity activity) {
        mActivity = activity;
        mStore = new Preferences(activity, "AteamId");
    }

    private void doRegisterPlayer(final String urlscheme) {
        // Without a stored token, registerPlayer finds none either and opens the login page, so
        // this call never loops back here.
        final AccessToken token = getAccessToken();
        if (token == null) {
            registerPlayer(urlscheme);
            return;
        }

        Context applicationContext = mActivity.getApplicationContext();
        AteamIdApiClient apiClient = new AteamIdApiClient(applicationContext);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            // The request body is JSON holding access_token. It is passed through
            // ArcFourCipher.decrypt with the shared key, Base64-encoded and sent as the single
            // form field ec; getBytes uses the platform default charset.
            JSONObject json = new JSONObject();
            json.put("access_token", token.mToken);
            String ec = Base64.encodeToString(
                    ArcFourCipher.decrypt(json.toString().getBytes(), RsaKeyManager.getInstance().getSharedKey()),
                    Base64.DEFAULT);
            params.add(new BasicNameValuePair("ec", ec));

            apiClient.setParams(params);
            // mPostUrl is read when the request is built, so later changes to it do not affect
            // this task.
            apiClient.setUrl(mPostUrl);
            apiClient.setListener(new AteamIdApiClient.AteamIdFinishListener() {
                @Override
                public void AteamIdAuthSuccess(String message, String url) {
                    // The account id comes from re-parsing the stored callback URL; saving a
                    // non-zero id makes isRegistered true.
                    AccountInfo accountInfo = getAccountInfo();
                    if (accountInfo != null) {
                        mStore.saveAteamId(accountInfo.mAteamId);
                    }

                    // Server messages are shown under the app name; a null or empty message shows
                    // nothing.
                    if (message != null && !message.equals("")) {
                        DialogManager.getInstance().showDialog(mActivity.getString(R.string.app_name), message);
                    }

                    if (url != null) {
                        // The casts assume the activity given to init is a FragmentActivity. An
                        // option fragment opened with argument id 1 is closed before the web
                        // fragment loads the server's url.
                        FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentById(R.id.fragment_option);
                        if (fragment != null && fragment.isAdded()) {
                            Bundle args = fragment.getArguments();
                            if (args.getInt("id") == 1) {
                                ((BladeOptionFragment) fragment).onClose();
                            }
                        }

                        BladeWebFragment webFragment = (BladeWebFragment) fm.findFragmentById(R.id.fragment_web);
                        if (webFragment != null) {
                            webFragment.loadUrl(url);
                        }
                    }

                    // Clearing the pending state means a later callback arriving without a new
                    // login is rejected by onLoginSuccess.
                    mPostUrl = null;
                    mWaitAuth = false;
                }

                @Override
                public void AteamIdAuthFail(String message, String url, boolean connected) {
                    mPostUrl = null;
                    mWaitAuth = false;
                    // The stored callback URL and id are dropped, so the next login has to go
                    // through the login page again.
                    clearAuthInfo();

                    if (message != null && !message.equals("")) {
                        DialogManager.getInstance().showDialog(mActivity.getString(R.string.app_name), message);
                    } else {
                        // Without a server message, a generic connection error is shown instead.
                        DialogManager.getInstance()
                                .showDialog(
                                        mActivity.getString(R.string.error_title),
                                        mActivity.getString(R.string.initialize_error_connection));
                    }

                    // connected is false when no reply was decoded, so back URLs are cleared and
                    // device certification is run again.
                    if (!connected) {
                        BackUrlManager.getInstance().clear();
                        Context applicationContext = mActivity.getApplicationContext();
                        CertifyManager.getInstance().startCertify(applicationContext, new BladeCertifyListener() {
                            @Override
                            public void certifyProgress(Integer... values) {
                            }

                            @Override
                            public void certifyFinished(int resultCode) {
                                if (resultCode == CertifyManager.CERTIFY_SUCCESS) {
                                    // Successful certification saves notification settings and
                                    // starts BladeNotificationService.
                                    ResourceManager.getInstance().saveNotification(mActivity);
                                    Intent intent = new Intent(mActivity, BladeNotificationService.class);
                                    mActivity.startService(intent);
                                } else {
                                    SceneManager.getInstance().pause(false);

                                    // Only the low four bits of resultCode pick the dialog, e.g.
                                    // 0x23 is matched as 0x3; codes that match no constant show no
                                    // dialog after the pause.
                                    switch (resultCode & 0xf) {
                                    case CertifyManager.CERTIFY_ERROR_SERVERTIME:
                                        DialogManager.getInstance().showInvalidLocalTimeDialog();
                                        break;
                                    case CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE:
                                        DialogManager.getInstance().showRequireUpdateDialog();
                                        break;
                                    case CertifyManager.CERTIFY_ERROR_MAINTENANCE:
                                        DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_maintenance);
                                        break;
                                    case CertifyManager.CERTIFY_BLOCK_DEVICE:
                                        DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
                                        break;
                                    default:
                                        break;
                                    }

                                }
                            }

                            @Override
                            public void certifyError() {
                                // Certification that fails outright shows the generic connection
                                // error.
                                DialogManager.getInstance().showDialog(
                                        mActivity.getString(R.string.error_title),
                                        mActivity.getString(R.string.initialize_error_connection));
                            }
                        });
                    }

                    // As on success, a url sent by the server is still followed after a failure.
                    if (url != null) {
                        FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentById(R.id.fragment_option);
                        if (fragment != null && fragment.isAdded()) {
                            Bundle args = fragment.getArguments();
                            if (args.getInt("id") == 1) {
                                ((BladeOptionFragment) fragment).onClose();
                            }
                        }

                        BladeWebFragment webFragment = (BladeWebFragment) fm.findFragmentById(R.id.fragment_web);
                        if (webFragment != null) {
                            webFragment.loadUrl(url);
                        }
                    }
                }
            });
            // Returns at once; the listener methods run later on the main thread through
            // onPostExecute.
            apiClient.execute();
        } catch (CryptoException e) {
            // Encoding failed before any request was sent, so the pending state is reset and a
            // connection error is shown.
            mPostUrl = null;
            mWaitAuth = false;
            DialogManager.getInstance().showDialog(mActivity.getString(R.string.error_title),
                    mActivity.getString(R.string.initialize_error_connection));
        } catch (JSONException e) {
            mPostUrl = null;
            mWaitAuth = false;
            DialogManager.getInstance().showDialog(mActivity.getString(R.string.error_title),
                    mActivity.getString(R.string.initialize_error_connection));
        }
    }

    private void openLoginPage(String urlscheme) {
        String authUrl = ResourceManager.getInstance().getAteamIdConfigs("auth_url");

        // The callback URL is appended directly to auth_url, so that config must end where its
        // value belongs; &dummy= with the current milliseconds makes each opened URL differ.
        authUrl += urlscheme + "&dummy=" + Long.toString(System.currentTimeMillis());

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
        // ACTION_VIEW hands the URL to whichever app handles it.
        mActivity.startActivity(intent);
    }

    /**
     * ATEAM IDの認証情報を破棄する.
     *
     * ログアウトしたときの後処理に用いる
     */
    public void clearAuthInfo() {
        clearOldAccessToken();

        // With both values gone, getAccessToken and getAccountInfo find no stored URL and
        // isRegistered returns false.
        mStore.clearAuthorizedUrl();
        mStore.clearAteamId();
    }

    public void clearOldAccessToken() {

    }

    /**
     * いずれかのアプリから保存されたアクセストークンを取得する.
     */
    public AccessToken getAccessToken() {
        final AccessToken oldToken = getOldAccessToken();
        if (oldToken != null) {
            return oldToken;
        }

        // Preferences returns an empty string when nothing is stored, so both null and empty mean
        // no token; a URL that fails to parse also yields null.
        final String authorized = mStore.getAuthorizedUrl();
        if (authorized != null && authorized.length() != 0) {
            final AccountInfo info = AccountInfo.parse(mActivity, authorized);
            return (info != null) ? info.mToken : null;
        }
        return null;
    }

    public AccessToken getOldAccessToken() {
        return null;
    }

    /**
     * ATEAM IDの情報を返す.
     *
     * ATEAM IDの認証中でなかった場合はNULL
     */
    public AccountInfo getAccountInfo() {
        // Re-parses the stored URL on every call and returns null if it lacks a readable
        // access_token or id_token.
        return AccountInfo.parse(mActivity, mStore.getAuthorizedUrl());
    }

    public boolean isRegistered() {
        // 0 is both the default for a missing key and the value that means not registered.
        return mStore.getAteamId() != 0;
    }

    // 登録パスと送信先URLを保持して認証を開始する
    public void login(String registerPath, String postUrl) {
        // A null or empty argument makes the call a silent no-op with no state change.
        if (postUrl == null || postUrl.length() == 0) {
            return;
        }
        if (registerPath == null || registerPath.length() == 0) {
            return;
        }

        // State is set before registerPlayer because onLoginSuccess checks both values when the
        // callback returns.
        mPostUrl = postUrl;
        mWaitAuth = true;
        registerPlayer(registerPath);
    }

    /**
     * ログアウト処理
     */
    public void logout(final String logoutCallback) {
        // Without a stored token, nothing is sent and logoutCallback is never called.
        final AccessToken token = getAccessToken();
        if (token == null) {
            return;
        }

        Context applicationContext = mActivity.getApplicationContext();
        AteamIdApiClient apiClient = new AteamIdApiClient(applicationContext);
        // The logout post carries no form fields; its target is the post_logout config.
        apiClient.setParams(null);
        apiClient.setUrl(ResourceManager.getInstance().getAteamIdConfigs("post_logout"));
        apiClient.setListener(new AteamIdApiClient.AteamIdFinishListener() {
            @Override
            public void AteamIdAuthSuccess(String message, String url) {
                // Only a Success reply clears local auth; on failure the stored URL and id are
                // kept.
                clearAuthInfo();

                if (message != null && !message.equals("")) {
                    DialogManager.getInstance().showDialog(mActivity.getString(R.string.app_name), message);
                }

                if (logoutCallback != null) {
                    // The JS callback receives true here and false on failure.
                    CallbackManager.getInstance().execJsCallback(logoutCallback, "true");
                }
            }

            @Override
            public void AteamIdAuthFail(String message, String url, boolean connected) {
                if (message != null && !message.equals("")) {
                    DialogManager.getInstance().showDialog(mActivity.getString(R.string.app_name), message);
                } else {
                    DialogManager.getInstance()
                            .showDialog(
                                    mActivity.getString(R.string.error_title),
                                    mActivity.getString(R.string.initialize_error_connection));
                }

                // Same recovery as a failed registration: with no decoded reply, back URLs are
                // cleared and certification restarts.
                if (!connected) {
                    BackUrlManager.getInstance().clear();
                    Context applicationContext = mActivity.getApplicationContext();
                    CertifyManager.getInstance().startCertify(applicationContext, new BladeCertifyListener() {
                        @Override
                        public void certifyProgress(Integer... values) {
                        }

                        @Override
                        public void certifyFinished(int resultCode) {
                            if (resultCode == CertifyManager.CERTIFY_SUCCESS) {
                                ResourceManager.getInstance().saveNotification(mActivity);
                                Intent intent = new Intent(mActivity, BladeNotificationService.class);
                                mActivity.startService(intent);
                            } else {
                                SceneManager.getInstance().pause(false);

                                switch (resultCode & 0xf) {
                                case CertifyManager.CERTIFY_ERROR_SERVERTIME:
                                    DialogManager.getInstance().showInvalidLocalTimeDialog();
                                    break;
                                case CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE:
                                    DialogManager.getInstance().showRequireUpdateDialog();
                                    break;
                                case CertifyManager.CERTIFY_ERROR_MAINTENANCE:
                                    DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_maintenance);
                                    break;
                                case CertifyManager.CERTIFY_BLOCK_DEVICE:
                                    DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
                                    break;
                                default:
                                    break;
                                }

                            }
                        }

                        @Override
                        public void certifyError() {
                            DialogManager.getInstance().showDialog(
                                    mActivity.getString(R.string.error_title),
                                    mActivity.getString(R.string.initialize_error_connection));
                        }
                    });
                }

                if (logoutCallback != null) {
                    CallbackManager.getInstance().execJsCallback(logoutCallback, "false");
                }

            }
        });
        apiClient.execute();

    }

    /**
     * Returns true only when the intent data starts with the callback scheme plus ateamid, parses
     * to a token, and a login with a post URL is pending.
     */
    public boolean onLoginSuccess(Intent intent) {
        if (intent == null) {
            return false;
        }
        final Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        final String url = uri.toString();

        // Intents carrying any other URL are left untouched and return false.
        if (!url.startsWith(AteamIdConsts.urlScheme() + "ateamid")) {
            return false;
        }

        final AccountInfo info = AccountInfo.parse(mActivity, url);
        if (info == null) {
            return false;
        }
        if (info.mToken == null) {
            return false;
        }

        // The URL is stored before the pending check, so a token from an unrequested callback is
        // still kept for getAccessToken.
        mStore.saveAuthorizedUrl(url);

        String scheme = url.substring(AteamIdConsts.urlScheme().length());
        scheme = scheme.substring(0, scheme.indexOf("#"));

        // A callback with no login pending shows a connection error and leaves the state
        // unchanged.
        if (!mWaitAuth) {
            DialogManager.getInstance().showDialog(mActivity.getString(R.string.error_title),
                    mActivity.getString(R.string.initialize_error_connection));

            return false;
        }
        // A pending login without a post URL is reset before the error is reported.
        if (mPostUrl == null || mPostUrl.length() == 0) {
            mWaitAuth = false;
            mPostUrl = null;

            DialogManager.getInstance().showDialog(mActivity.getString(R.string.error_title),
                    mActivity.getString(R.string.initialize_error_connection));

            return false;
        }

        // The token just stored is now readable, so doRegisterPlayer posts it; the path is used
        // only if no token is found.
        doRegisterPlayer(scheme);

        return true;
    }

    public void openHome() {
        String homeUrl = ResourceManager.getInstance().getAteamIdConfigs("home_url");

        // Only &dummy= plus the current milliseconds is appended, so home_url is expected to hold
        // a query already.
        homeUrl += "&dummy=" + Long.toString(System.currentTimeMillis());

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homeUrl));
        mActivity.startActivity(intent);
    }

    public void registerPlayer(String registerPath) {
        final AccessToken token = getAccessToken();
        // A stored, unexpired token skips the login page and posts straight to mPostUrl.
        if (token != null && token.isAvailable()) {
            this.doRegisterPlayer(registerPath);
            return;
        }

        String encodedCallbackUrl = StringUtils.getUrlEncodeStr(AteamIdConsts.urlScheme() + registerPath);
        if (encodedCallbackUrl == null) {
            this.openLoginPage(AteamIdConsts.urlScheme() + registerPath);
        } else {
            this.openLoginPage(encodedCallbackUrl);
        }
    }
}
