/*
 * Downloads one URL on a background thread to directory plus fileName and reports the result to a
 * DownloadListener. Unless cacheMode is "no-cache", a HEAD request compares the server's
 * Last-Modified time with the stored one and stops with 0 when they match. Otherwise a GET writes
 * the body to disk. In "use-cache" mode an existing file is kept and the new copy goes to a
 * ".downloaded" name. onPostExecute maps the byte count, 0 or null to one listener callback.
 */
package jp.co.evbelio.wol.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Date;

import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.apache.http.impl.cookie.DateUtils;

public class FileDownloadTask extends AsyncTask<String, Integer, Long> {
	 private DownloadListener listener;
	 private String directory = null,
			 url = null,
			 tag = null,
			 fileName = null,
			 cacheMode = null;
	/**
	 * Epoch milliseconds. A value of 0 or less suppresses If-Modified-Since, and a differing
	 * server time replaces it so the file can be stamped later.
	 */
	private long lastModified = 0;
	private ProgressDialog progressDialog;

	 /**
	  * The directory is joined to file names by plain concatenation, so it needs a trailing
	  * separator.
	  */
	 public FileDownloadTask( Activity activity, String directory, String fileName,
			 String cacheMode, long lastModified,
			 String tag, Context ctx,
			 ProgressDialog progressDialog,
			 DownloadListener listener ){
	  this.directory = directory;
	  this.fileName = fileName;
	  this.lastModified = lastModified;
	  this.tag = tag;
	  this.cacheMode = cacheMode;
	  this.listener = listener;
	  this.progressDialog = progressDialog;
	 }

	/**
	 * 指定したバイト数をパースして人間様の解りやすい値(ようは、Bじゃなくて、KBとかのこと)に変換します。
	 * @param size
	 * @return
	 */
	public static String formatFileSize(long size) {
	    long absSize;
	    // Math.abs(Long.MIN_VALUE) stays negative, so that one value is mapped to Long.MAX_VALUE
	    // instead.
	    if(size == Long.MIN_VALUE)
	    {
	    	absSize = Long.MAX_VALUE;
	    }
		else
		{
			absSize = Math.abs(size);
		}

	    if (absSize < 1024) {
	        return size + " B";
	    }
	    CharacterIterator ci = new StringCharacterIterator("KMGTPE");
	    long value = absSize;
	    // Each step drops ten bits and moves the unit letter on from K. Value keeps one extra
	    // factor of 1024 for the decimal place; for example, 1536 takes no step and prints "1.5
	    // KiB".
	    for (int i = 40; i >= 0 && absSize > 0xfffccccccccccccL >> i; i -= 10) {
	        value >>= 10;
	        ci.next();
	    }
	    value *= Long.signum(size);

	    return String.format("%.1f %ciB", (double) value / 0x400, ci.current());

	}

	 @Override
	 protected void onPreExecute() {
	  super.onPreExecute();
	 }

	 @Override
	 protected Long doInBackground(String... params) {
	  int count;
	  long total = 0;
	  boolean isUseCacheMode = false;
	  String tmpFileName = "";
	  HttpURLConnection urlHeadConnection = null;
	  HttpURLConnection urlGetConnection = null;

	  try{
	   url = params[0];

	   if ("no-cache".equals(cacheMode)){
		   urlHeadConnection = null;
	   }else{
		   // サーバからHead 情報を取得する
		   urlHeadConnection = (HttpURLConnection) new URL( url ).openConnection();
	   }

	   // サーバーから更新されているかどうかをチェックする
	   if (urlHeadConnection != null){
		   urlHeadConnection.setRequestMethod( "HEAD" );
		   if ( lastModified > 0 ){
			   urlHeadConnection.addRequestProperty(
					   "If-Modified-Since",
					   DateUtils.formatDate( new Date( lastModified ), "EEE, d MMM yyyy HH:mm:ss 'GMT'" ) );
		    }
		    urlHeadConnection.connect();

		    // Responses 200 and 304 are handled alike, by comparing Last-Modified with the stored
		    // time. Any other status falls through to a full download.
		    if ( urlHeadConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
		    	( urlHeadConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED ) ){
		    	long recentLastModified = urlHeadConnection.getLastModified();
		   		if ( lastModified == recentLastModified ){
		   			// 更新されていなかった・・・
		   			Trace.log( Log.DEBUG, "Update to date" );
		   			return Long.valueOf(0);
		   		}
		   		else
		   		{
			   		this.lastModified = recentLastModified;
		   		}
		    }
	   }

	   // 更新あり、HEAD より取得できる必要なヘッダ情報が取得できない
	   // ----------------------------------------------
	   // 保存先のファイル名を決める
	   // ----------------------------------------------
	   // 1. ファイルがディスク上に存在するかチェックする

	   String path = directory + fileName;
	   File file = new File(path);

	   // With "use-cache" and an existing file, data goes to a ".downloading" sibling so the
	   // current file stays intact during the transfer.
	   if ( file.exists() ){
	   // 2. ファイルが存在する場合
	   // 2.1 利用するキャッシュモードかをチェックする
		   if ("use-cache".equals(cacheMode)){
			   // キャッシュを利用する場合
			   // true の場合 対抗策でファイル名に .downloading のファイルを使う
			   tmpFileName = StringUtils.removeFileExtension(fileName);
			   path = directory + tmpFileName + ".downloading";
			   isUseCacheMode = true;
		   }
	   }

	   if (urlHeadConnection != null){
		   urlHeadConnection.getContentLength();
	   }

	   // リクエストファイルを取得する・・・

	   urlGetConnection = (HttpURLConnection) new URL( url ).openConnection();

	   urlGetConnection.setRequestMethod("GET");
       urlGetConnection.connect();

	   if ( urlGetConnection.getResponseCode() != HttpURLConnection.HTTP_OK ){
		   return null;
	   }

	   // The old file is deleted only after the GET has answered 200, because a non-200 reply has
	   // already returned null.
	   if ( file.exists() && !isUseCacheMode ){
		   // フルダウンロードの場合 新しい内容を受け取れてから既存のファイルを削除する
		   file.delete();
	   }

		InputStream input = new BufferedInputStream( urlGetConnection.getInputStream() );

		// Output stream to write file
		OutputStream output = new FileOutputStream( path );

		Log.d("[DEBUG]", "download file: " + path);

		byte data[] = new byte[1024];

		try {
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
		} catch (IOException e) {
			// 途中で切れたファイルを残さない(残すと更新済みと扱われる)
			new File(path).delete();
			// The outer catch logs this and returns null, and the partial file has already been
			// removed.
			throw e;
		} finally {
			output.close();
			input.close();
		}

		// The completed ".downloading" file replaces any earlier ".downloaded" one with the same
		// base name. Directory plus fileName itself is left unchanged.
		if ("use-cache".equals(cacheMode)){
			if (isUseCacheMode){
				// キャッシュモードで、キャッシュ利用が可能な場合
				tmpFileName = StringUtils.removeFileExtension(fileName);
				String targetPath = directory + tmpFileName + ".downloaded";
				File targetFile = new File(targetPath);

				if ( targetFile.exists() ){
					targetFile.delete();
				}

				File downloadingFile = new File(path);
				if ( downloadingFile.exists() ){
					downloadingFile.renameTo(targetFile);
				}
			}
		}

	   return Long.valueOf(total);

	  } catch (IOException e) {
		   // 1. タイムアウトなど、通信エラー
		   // 2. ファイルが書き込みモードで開けないなど、ファイル入出力エラー
		Trace.log( Log.ERROR, e.toString(), e );
		// onPostExecute turns null into already-updated if the target file exists, and into a
		// failure otherwise.
		return null;
	  } finally {
		if (urlHeadConnection != null){
			urlHeadConnection.disconnect();
		}
		if ( urlGetConnection != null ){
			urlGetConnection.disconnect();
		}
	  }
	 }

	 @Override
	 protected void onPostExecute(Long result ){
	  Trace.log( Log.DEBUG, "onPostExecute::Downloaded " + result + " bytes" );
	  if ( result == null ){
	   // ファイルのパスで存在確認
	   String path = directory + fileName;
	   File file = new File(path);

	   if (file.exists()){
		   // 既にダウンロード済みのファイル
		   listener.onDownloadAlreadyUpdated(url, tag);
	   }else{
		   listener.onDownloadFail( url, tag );
	   }

	  }else if ( result > 0 ){

		  listener.onDownloadSuccess( url, result, tag );
		  String path = directory + fileName;
		  File targetFile = new File(path);
		  if (targetFile.exists()){
			  // Uses lastModified, which HEAD replaces only on a 200 or 304 reply carrying a
			  // different time. Otherwise the value passed to the constructor is used.
			  targetFile.setLastModified( lastModified );
		  }
	  }else{
	   // A zero count, whether from the freshness check or from an empty body, is reported as
	   // already updated.
	   listener.onDownloadAlreadyUpdated( url, tag );
	  }
	 }

	 @Override
	 public void onProgressUpdate( Integer... values ){
		 // Shows the first value on the dialog passed to the constructor.
		 progressDialog.setProgress( values[ 0 ] );
		 Trace.log( Log.DEBUG, fileName + " onProgressUpdate" );
	 }
}
