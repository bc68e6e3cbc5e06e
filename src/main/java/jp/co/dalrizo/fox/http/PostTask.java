/*
 * Sends a URL-encoded form POST on a background thread and reports the outcome on the UI thread.
 * The constructor stores pendingParams and postParams. doInBackground posts postParams to the
 * first argument's URL and returns a PostResult holding the HTTP status, or null when input is
 * missing. onPostExecute ignores a null result. It passes pendingParams to Reporter.onPostFailed
 * for any status other than 200 and calls Reporter.onPostSucceeded for 200.
 */
package jp.co.dalrizo.fox.http;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * フォームデータをPOSTする
 * 
 */
public final class PostTask extends AsyncTask<String, Void, PostTask.PostResult> {

	/**
	 * 送信パラメータ
	 */
	public List pendingParams = null;
	
	/**
	 * POST フォーム
	 */
	public List postParams = null;
	
	/**
	 * コンストラクタ
	 * @param pendingParams
	 * @param postParams
	 */
	public PostTask(List pendingParams, List postParams){
		// When pendingParams is null, postParams stays null, so postForm later returns null and no
		// Reporter callback runs.
		if(pendingParams != null){
			this.pendingParams = pendingParams;
			this.postParams = postParams;
		} else {
			this.pendingParams = new ArrayList();
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final PostTask.PostResult doInBackground(String... args) {
		
		return postForm(args);
	}
	

	/**
	 * POST処理
	 * @param args
	 * @return
	 */
	private PostResult postForm(final String... args){
		
		// Each guard returns null, which onPostExecute treats as nothing to report.
		if(args == null || args.length == 0){
			return null;
		}
		if(pendingParams == null){
			return null;
		}
		if(postParams == null || postParams.size() == 0){
			return null;
		}

		PostResult postResult = new PostResult();

		HttpPost httppost = new HttpPost(args[0]);
		HttpClient httpclient = new DefaultHttpClient();
		 
		try {
			
			httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			
			// The 5000 ms limit covers only establishing the connection, not waiting for the
			// response.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
			
			httpclient.getParams().setParameter("http.useragent", "ADMAGESMPHSDK/Android/v2.14.3g/CZ/{0}/{1}/{2}/GL");
				
			HttpResponse response = httpclient.execute(httppost);  
	        int statusCode = response.getStatusLine().getStatusCode();  
	        
	        postResult.statusCode = statusCode;
	        
	        if(postResult.getStatusCode() != 200){
	        	return postResult;
	        }

		} catch (Exception e) {
			// Any exception, including a connect timeout, becomes status 503, so onPostExecute
			// reports it as a failure.
			postResult.markUnavailable();
		
		} finally {
			// This runs on every path, including the early return for a non-200 status.
			httpclient.getConnectionManager().shutdown();
		}

		return postResult;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(final PostTask.PostResult result) {
		
		if (result == null) return;
		
		if (200 != result.getStatusCode()) {
			Reporter.onPostFailed(pendingParams);
		} else {
			Reporter.onPostSucceeded();
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}
	
	/**
	 * POST 実行結果格納クラス
	 */
	final class PostResult {

		/**
		 * ステータスコード
		 */
		private int statusCode;

		/**
		 * ステータスコード取得
		 * @return ステータスコード
		 */
		public final int getStatusCode() {
			return statusCode;
		}

		public final void markUnavailable() {
			statusCode = 503;
		}
	}
}
