/*
 * Talks to a reward API whose base URL comes from Configuration. getReward fetches pending reward
 * data with a GET to the open endpoint and hands it to the caller's callback. It posts to the
 * close endpoint only when that callback reports success. actionComplete separately posts a
 * completion carrying user, ad and conversion ids.
 */
package jp.co.evbelio.jakomo.reward;

import android.app.Activity;
import android.util.Log;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;

public class AteamRewardClient {
	
	public static boolean debug = false;
	
	protected static final String REQUEST_API_OPEN = "inbox/open";
	protected static final String REQUEST_API_CLOSE = "inbox/close";
	protected static final String REQUEST_API_COMPLETE = "tracker/complete";
	
	/**
	 * 作業中報酬・完了通知
	 * 任意のタイミングでポストを行う
	 * 
	 * @return result 通信結果
	 */
	public static HttpResponse actionComplete(
			Activity activity, String userId, int adId, int cvId) throws JakomoException{
		
		//通信開始
		return HttpClient.post(
				Configuration.getInstance().getRewardApiUrl() + "/" + REQUEST_API_COMPLETE,
				new HttpParameter[] {
						new HttpParameter("user_id", userId),
						new HttpParameter("ad_id", adId),
						new HttpParameter("cv_id", cvId)});
	}

	/**
	 * サーバへの報酬のリクエストをした結果、jsonデータを受け取った場合は実際に報酬を付与し
	 * サーバに次の報酬データを取りに来てくれとポストする
	 * 
	 * @param activity
	 * @param adId
	 * @throws JakomoException 
	 */
	public static void getReward(AteamRewardInterface activity, String userId, int adId) throws JakomoException {
		
		// The raw response body is returned as text; a JakomoException from this request reaches
		// the caller before any callback runs.
		String reward = requestAteamReward(userId, adId);

		log("json:" + reward);
		
		// An empty body means there is nothing to grant, so neither the callback nor the close
		// post runs.
		if (!reward.equals("")) {
			// 開き要求
			boolean result = activity.onReceiveReward(reward);
			// A false result skips the close post, so this client never closes a reward the
			// callback did not accept.
			if (result) {
				// 閉じ完了
				rewardComplete(userId, adId);
			}
		}
			
	}

	/**
	 * デバッグ用
	 * 
	 * @param log
	 */
	private static void log(String log) {
		// Output appears only while the public static debug flag is true, which is false by
		// default.
		if (debug) {
			Log.d("AteamRewardClient", log);
		}
	}
	
	/**
	 * サーバへの報酬のリクエスト要求
	 * 
	 * @return result JSONデータ
	 * @throws JakomoException 
	 */
	protected static String requestAteamReward(String userId, int adId) throws JakomoException  {
		
		//通信開始
		HttpResponse res = HttpClient.get(
				Configuration.getInstance().getRewardApiUrl() + "/" + REQUEST_API_OPEN,
				new HttpParameter[] {
						new HttpParameter("user_id", userId),
						new HttpParameter("media_id", adId)});
	
		// The open request sends the adId argument under the name media_id.
		return res.resultAsString();
	}

	/**
	 * 報酬付与・完了通知
	 * 
	 * @param adId
	 * @return 通信結果
	 * @throws JakomoException 
	 */
	protected static HttpResponse rewardComplete(String userId, int adId) throws JakomoException {
		
		//通信開始
		return HttpClient.post(
				Configuration.getInstance().getRewardApiUrl() + "/" + REQUEST_API_CLOSE,
				new HttpParameter[] {
						new HttpParameter("user_id", userId),
						new HttpParameter("media_id", adId)});
	}
	
}
