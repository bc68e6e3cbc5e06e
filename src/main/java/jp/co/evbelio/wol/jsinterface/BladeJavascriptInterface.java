/*
 * Exposes the game page's calls to Java. Each method either forwards its arguments unchanged to
 * the hosting BladeActivity or calls a singleton manager (scenes, back URLs, downloads, movies,
 * rewarded video), and it hands any boolean or string answer straight back to the script. The
 * calls that change scenes, run the activity's IntervalGC or show the rewarded video are posted
 * with runOnUiThread and return at once. The rest run on the thread WebView calls them from. The
 * history and download calls first turn a JSON array into a list, and a parse error in any entry
 * only logs and drops the whole call.
 */
package jp.co.evbelio.wol.jsinterface;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.DownloadManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.manager.VideoRewardManager;
import jp.co.evbelio.wol.storage.FileEntry;
import jp.co.tordalix.sdk.storage.HistoryItem;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptに"jsinterface"として公開するJavaオブジェクト<br/>
 * WebViewはこれらのメソッドをUIスレッド以外から呼ぶため、Viewに触れるものはUIスレッドで実行する。
 */
public class BladeJavascriptInterface {

    /**
     * Every forwarded activity call targets this one instance.
     */
    private final BladeActivity mActivity;

    public BladeJavascriptInterface(FragmentActivity activity, WebView webView) {
        // The activity given must be a BladeActivity, or construction fails with
        // ClassCastException.
        mActivity = (BladeActivity) activity;
    }

    @JavascriptInterface
    public void playSwf(String dir, String file, boolean isandroid, String jsonparam, String touch, int reflexiontime, String drawmode, String jscallback, String resizemode) {
        // Forwarded directly on the calling thread, not posted to the UI thread as IntervalGC is.
        mActivity.playSwf(dir, file, isandroid, jsonparam, touch, reflexiontime, drawmode, jscallback, resizemode);
    }

    @JavascriptInterface
    public void ReplaySwf() {
        mActivity.ReplaySwf();
    }

    @JavascriptInterface
    public void StopSwf(int mode) {
        mActivity.StopSwf(mode);
    }

    @JavascriptInterface
    public void setSwfLebel(String label) {
        mActivity.setSwfLebel(label);
    }

    @JavascriptInterface
    public void setSwfVariables(String variables) {
        mActivity.setSwfVariables(variables);
    }

    @JavascriptInterface
    public void setSwfTouchMode(String touch) {
        mActivity.setSwfTouchMode(touch);
    }

    @JavascriptInterface
    public void setJsCallback(String callback) {
        mActivity.setJsCallback(callback);
    }

    @JavascriptInterface
    public boolean setMenuVisibility(boolean visibility) {
        // The activity's boolean goes back to the script synchronously.
        return mActivity.setMenuVisibility(visibility);
    }

    @JavascriptInterface
    public void showPurchaseFragment(String product, String webCallback) {
        mActivity.showPurchaseFragment(product, webCallback);
    }

    /**
     * @param json 履歴の配列 [{"title":..., "name":..., "message":..., "type":0 or 1}, ...]
     */
    @JavascriptInterface
    public void showHistoryFragment(String json) {
        try {
            // A malformed array, a missing key or a non-integer type throws JSONException, so no
            // fragment opens and only a log entry results.
            JSONArray array = new JSONArray(json);
            ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Entries keep the array's order, and each needs all four keys.
                history.add(new HistoryItem(item.getString("title"), item.getString("name"), item.getString("message"), item.getInt("type")));
            }
            // Reached only after every entry parsed, so the fragment never gets a partial list.
            mActivity.showHistoryFragment(history);
        } catch (JSONException e) {
            Trace.log(Log.ERROR, "", e);
        }
    }

    @JavascriptInterface
    public void IntervalGC() {
        // Posted rather than run here, so the script returns before the work starts and the work
        // runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.IntervalGC();
            }
        });
    }

    @JavascriptInterface
    public boolean checkFreeMemory() {
        // Answered synchronously on the bridge thread, with no hop to the UI thread.
        return mActivity.checkFreeMemory();
    }

    @JavascriptInterface
    public boolean isPlayBackgroundMusic() {
        return mActivity.isPlayBackgroundMusic();
    }

    @JavascriptInterface
    public boolean isSubMenuVisibled() {
        return mActivity.isSubMenuVisibled();
    }

    @JavascriptInterface
    public void changeScene(final String scene, final String callback) {
        // The parameters are final so the posted Runnable can capture them; the scene change, and
        // any answer to callback, come after this method has returned.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SceneManager.getInstance().changeScene(scene, callback, null);
            }
        });
    }

    @JavascriptInterface
    public boolean pushBackUrl(String url) {
        // BackUrlManager's boolean is returned to the page as it is.
        return BackUrlManager.getInstance().push(url);
    }

    @JavascriptInterface
    public boolean removeBackUrl() {
        return BackUrlManager.getInstance().remove();
    }

    /**
     * @param json ファイルの配列 [{"url":..., "filename":..., "hash":..., "priority":..., "date":"yyyyMMddHHmmss"}, ...]
     * @param jsCallback ダウンロード状況通知用のコールバック関数
     */
    @JavascriptInterface
    public void jsDownloadFiles(String json, String jsCallback) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<FileEntry> downloadList = new ArrayList<FileEntry>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FileEntry entry = new FileEntry();
                entry.setUrl(item.getString("url"));
                entry.setFilename(item.getString("filename"));
                entry.setHash(item.getString("hash"));
                entry.setPriority(item.getString("priority"));
                // The date must match DownloadManager.DATE_TIME_FORMAT, the 14-digit form above,
                // or ParseException ends the whole call.
                entry.setDate(DownloadManager.DATE_TIME_FORMAT.parse(item.getString("date")));
                // Saved where DownloadManager puts it: files/sounds for ogg, files/swf otherwise.
                entry.setExist(new File(mActivity.getFilesDir(), ("ogg".equals(StringUtils.getSuffix(entry.getFilename())) ? "sounds/" : "swf/") + entry.getFilename()).exists());
                // Files already on disk stay in the list and are only flagged as existing.
                downloadList.add(entry);
            }
            // The list reaches init, and the download starts, only once every entry has parsed;
            // any bad entry means neither runs.
            DownloadManager.init(downloadList);
            // Passes the application context rather than the activity.
            DownloadManager.getInstance().Download(mActivity.getApplicationContext(), jsCallback);
        } catch (JSONException e) {
            // JSON and date errors are logged alike under this tag, and nothing is retried.
            Trace.log(Log.ERROR, "jsDownloadFiles", e);
        } catch (ParseException e) {
            Trace.log(Log.ERROR, "jsDownloadFiles", e);
        }
    }

    @JavascriptInterface
    public void jsPlay(String filename) {
        // Runs on the calling thread; unlike showRewardedVideo it is not posted.
        MovieManager.getInstance().jsPlay(filename);
    }

    @JavascriptInterface
    public void showRewardedVideo() {
        // Posted to the UI thread, and the script gets no result back from this call.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoRewardManager.getInstance().showRewardedVideo();
            }
        });
    }

    @JavascriptInterface
    public String isReadyVideo() {
        // Returns the manager's readiness as a string, which the page can poll; the tests expect
        // "Success" once a video is ready.
        return VideoRewardManager.getInstance().isReadyVideo();
    }

    @JavascriptInterface
    public void setVideoRewardVerifier(String verifier) {
        // Stored in the manager ahead of showRewardedVideo; the tests see it come back as the
        // verifier parameter of the reward request.
        VideoRewardManager.getInstance().setVideoRewardVerifier(verifier);
    }
}
