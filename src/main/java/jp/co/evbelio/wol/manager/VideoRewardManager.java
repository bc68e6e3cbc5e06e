/*
 * Loads, shows and rewards AdMob rewarded video ads through one shared instance, and reports each
 * earned reward to the game server. init builds the instance, and its constructor runs onCreate.
 * onCreate derives the reward endpoint from the initial URL, reads the ad unit id, starts the
 * first ad load and fetches the advertising ID on a background thread. showRewardedVideo plays the
 * held ad: when the user earns the reward it posts to the endpoint, and when the ad is dismissed
 * it drops the ad and loads the next one. setVideoRewardVerifier stores the verifier that each
 * reward request carries.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.common.PlatformId;
import jp.co.evbelio.wol.resource.R;

public class VideoRewardManager {

    /**
     * Reward endpoint built in onCreate from the initial URL; it is null until onCreate has run.
     */
    private String endPointUrl;
    private Activity mActivity;
    /**
     * Application context taken from the activity in onCreate; the ad load and the string lookup
     * use it, so it must be set before loadRewardedVideoAd runs.
     */
    private Context context;
    /**
     * Advertising ID written by the background task started in onCreate; it is null until that
     * task finishes and remains null if the lookup throws.
     */
    private String adId;
    private String admobUnitId;
    private String mopubUnitId;

    /**
     * Ad that is loaded and not yet shown, or null; isReadyVideo, reloadVideo and
     * showRewardedVideo all decide by this null check.
     */
    private RewardedAd mRewardedVideoAd;

    /**
     * Shared instance; init replaces it on every call, and getInstance throws until the first
     * init.
     */
    private static VideoRewardManager sSingleton;

    /**
     * Verifier appended as the last query parameter of each reward request.
     */
    private String videoRewardVerifier;

    /**
     * Does not create the instance lazily, because construction needs an Activity and only init
     * receives one.
     */
    public static VideoRewardManager getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("Instance not yet initialized. Call init() first.");
        }
        return sSingleton;
    }

    public static void init(Activity activity) {
        sSingleton = new VideoRewardManager(activity);
    }

    /**
     * All setup happens here through onCreate, so constructing the object starts an ad load and a
     * blocking ID lookup in the background.
     */
    public VideoRewardManager(Activity activity) {
        this.mActivity = activity;
        onCreate();
    }

    /**
     * Requests a new rewarded ad only when none is held; the result arrives later through the
     * callback, which stores the ad or leaves the field null on failure.
     */
    private void loadRewardedVideoAd() {
        if (mRewardedVideoAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(context, admobUnitId, adRequest, new RewardedAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    mRewardedVideoAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    super.onAdLoaded(rewardedAd);
                    mRewardedVideoAd = rewardedAd;
                }
            });
        }
    }

    /**
     * Posts the reward from an AsyncTask because the API client does network I/O. The request URL
     * reads <endpoint>?app_user_id=<uuid>&platform_id=<n>&transaction_id=<random
     * uuid>&verifier=<verifier>. A BladeApiException is swallowed, and no caller here reads the
     * task's result.
     */
    public void SendVideoRewardPoint(){
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String adId = null;
                try {
                    // 準備
                    BladeApiClient apiClient = new BladeApiClient(mActivity);

                    String uuid = UuidManager.getInstance().getUUID(mActivity);
                    // UUID - String型
                    // Android端末であることを示す
                    String platformId = String.valueOf(PlatformId.getAndroidId().ordinal());
                    // ランダムに生成したトランザクションID
                    String transactionId = UUID.randomUUID().toString();
                    // リクエストURLの組み立て：UUID, Platform, TXID, Verifier
                    StringBuilder builder = new StringBuilder();
                    builder.append(endPointUrl)
                            .append("?app_user_id=").append(uuid)
                            .append("&platform_id=").append(platformId)
                            .append("&transaction_id=").append(transactionId)
                            .append("&verifier=").append(VideoRewardManager.this.getVideoRewardVerifier());
                    apiClient.post(builder.toString(), null);
                    adId = VideoRewardManager.this.adId;
                    return adId;
                } catch (BladeApiException e) {
                    return adId;

                }
            }
        }.execute();
    }

    public String getAdId() {
        return this.adId;
    }

    public String  getVideoRewardVerifier() {
        return this.videoRewardVerifier;
    }

    /**
     * Returns the string Success when an ad is held and an empty string otherwise.
     */
    public String isReadyVideo(){
        String isReady = "";
        if(mRewardedVideoAd != null){
            isReady = "Success";
        }
        return isReady;
    }


    public void onCreate() {
        // The assignment inside the argument sets context before its first use below. The endpoint
        // is the initial URL with every /certify replaced by /reward/compVideoReward; for example
        // .../api/certify becomes .../api/reward/compVideoReward, and a URL without /certify is
        // used unchanged.
        String initialUrl = BladeUtility.getInitialiUrl(this.context = this.mActivity.getApplicationContext());
        this.endPointUrl = initialUrl.replace("/certify", "/reward/compVideoReward");

        admobUnitId = context.getString(R.string.admob_unit_id);

        // Needs context and admobUnitId, both set just above.
        loadRewardedVideoAd();

        try {
            // The advertising ID lookup blocks and may not run on the main thread, so it runs in
            // an AsyncTask; each caught failure returns null and leaves adId unset.
            new AsyncTask<String, Integer, String>() {
                protected String doInBackground(String... params) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
                        adId = adInfo.getId();
                        return adId;
                    }
                    catch(IllegalStateException e){

                        return null;
                    }
                    catch (GooglePlayServicesRepairableException e){

                        return null;
                    }
                    catch (IOException e){

                        return  null;
                    }
                    catch (GooglePlayServicesNotAvailableException e){

                        return null;
                    }
                }
            }.execute();
        }
        catch(Exception e){

        }
    }

    /**
     * Lets callers start a new load, for example after a failed one; nothing happens while an ad
     * is held.
     */
    public void reloadVideo(){
        if (mRewardedVideoAd == null) {
            loadRewardedVideoAd();
        }
    }

    /**
     * SendVideoRewardPoint reads this value when the reward is sent, so it has to be set before
     * the user earns a reward.
     */
    public void setVideoRewardVerifier(String verifier){
        this.videoRewardVerifier = verifier;
    }

    /**
     * Does nothing when no ad is held, so callers can check isReadyVideo first. The content
     * callback is attached before show so that dismissal is caught.
     */
    public void showRewardedVideo() {
        if (mRewardedVideoAd != null) {

            mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // A rewarded ad is shown only once, so the field is cleared first; otherwise
                    // loadRewardedVideoAd would see the old ad and skip the load.
                    mRewardedVideoAd = null;
                    loadRewardedVideoAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }
            });

            mRewardedVideoAd.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Runs once the user has earned the reward; the RewardItem amount and type are
                    // not sent.
                    SendVideoRewardPoint();
                }
            });
        }
    }
}
