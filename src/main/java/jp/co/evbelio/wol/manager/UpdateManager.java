/*
 * Keeps one shared instance that holds a list of FileEntry items, set through init, and runs one
 * background task over that list. For each entry the task fetches the text at the entry URL plus
 * ".sum" and compares it with the entry's stored hash. Only when they differ does it save that
 * text to a .sum file, download the file into a .downloading file under files/sounds or files/swf,
 * and rename it to .downloaded. A cancel stops the task between entries and between read chunks.
 * When the task ends, either way, it shuts down its API client and clears the manager's task
 * reference.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Iterator;
import java.util.List;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.storage.FileEntry;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class UpdateManager {
	/**
	 * Created lazily by the first getInstance or init call and shared by every caller after that.
	 */
	private static UpdateManager sInstance = null;
	/**
	 * Set by Update and reset to null by the task's onCancelled or onPostExecute, so isUpdating
	 * turns false when the task ends.
	 */
	UpdateAsyncTask mUpdateTask = null;
	private boolean mUpdating = false;

	/**
	 * Raw list whose items doInBackground casts to FileEntry. It must be set by init before
	 * Update, or the background loop fails on a null list.
	 */
	List	mUpdateList;

	public static UpdateManager getInstance(){
		if( sInstance == null ){
			sInstance = new UpdateManager();
		}
		return sInstance;
	}

	/**
	 * Stores the caller's list by reference without copying it, on the existing instance or on a
	 * new one.
	 */
	public static void init( List downloadList ){
		if( sInstance == null ){
			sInstance = new UpdateManager();
		}

		sInstance.mUpdateList = downloadList;
	}


	/**
	 * Each call starts a new task and overwrites the previous reference, so cancel afterwards
	 * reaches only the newest task. The argument passed to execute is not read.
	 */
	public UpdateAsyncTask Update( Context context ){
		mUpdating = true;
		mUpdateTask = new UpdateAsyncTask(this, context);
		mUpdateTask.execute(0 );
		return	mUpdateTask;
	}

	/**
	 * cancel(false) only raises the cancelled flag. The loops check isCancelled() between entries
	 * and after each 1024-byte chunk, so the current chunk finishes first.
	 */
	public void cancel(){
		if( mUpdateTask != null ){
			mUpdateTask.cancel( false );
		}
	}

	/**
	 * True only while a task reference exists, and that reference is cleared when the task
	 * finishes or is cancelled.
	 */
	public boolean isUpdating(){
		return (mUpdateTask != null) ? mUpdating : false;
	}

	public static class UpdateAsyncTask extends AsyncTask< Integer, Integer, Integer>{
		final UpdateManager manager;
		private Context mContext;
		private BladeApiClient mApiClient = null;

		/**
		 * Total size reported by the server, and bytes written so far. Both are reset before each
		 * file, so getDownloadFile is always asked to start at offset 0.
		 */
		private Integer	mDownloadFileSize = 0;
		private Integer	mDownloadFileSizeCount = 0;

		/** ダウンロードエラーフラグ. */
		private boolean mDownloadError = false;

		public UpdateAsyncTask( UpdateManager manager, Context context ){
			this.manager = manager;
			this.mContext = context;

			mDownloadError = false;
			mDownloadFileSize = 0;
			mDownloadFileSizeCount = 0;

			// One client per task. onCancelled or onPostExecute shuts it down.
			mApiClient = new BladeApiClient( this.mContext );
		}

		protected Integer	doInBackground( Integer...params ){

			String	hashSum;

			for( Iterator iterator = manager.mUpdateList.iterator(); iterator.hasNext() && !isCancelled(); ){
				FileEntry file_entry = (FileEntry)iterator.next();

				mDownloadError = false;

				hashSum = null;

				// The suffix picks the folder: "ogg" goes to sounds/, and any other value, null
				// included, goes to swf/.
				String baseName = StringUtils.removeFileExtension( file_entry.getFilename() );
				String suffix = StringUtils.getSuffix(file_entry.getFilename());

				StringBuilder	path_str = new StringBuilder();

				//書き込み先
				String	file_path = mContext.getFilesDir().toString();
				// The fallback branch builds the same folder layout by hand from the package name.
				if( file_path != null ){
					path_str.append( file_path );
					if ("ogg".equals(suffix)) {
						path_str.append( "/sounds/" );
					} else {
						path_str.append( "/swf/" ) ;
					}
				} else {
					path_str.append( "/data/data/").append( mContext.getPackageName() );
					if ("ogg".equals(suffix)) {
						path_str.append( "/files/sounds/" );
					} else {
						path_str.append( "/files/swf/" ) ;
					}
				}

				StringBuilder url_str = new StringBuilder();

				// Builds "<entry url>.sum?d=<entry date formatted with
				// DownloadManager.DATE_TIME_FORMAT>".
				url_str.append( file_entry.getUrl() ).append( ".sum" ).append( "?d=" ).append( DownloadManager.DATE_TIME_FORMAT.format(file_entry.getDate()) );

				// Failures are only logged. hashSum stays null and the entry is skipped.
				try {
					hashSum	= mApiClient.getTextString( url_str.toString() );
				} catch (BladeApiException e) {
					Trace.log(Log.ERROR, "", e);
				} catch (CryptoException e) {
					Trace.log(Log.ERROR, "", e);
				}

				if( hashSum != null ) {
					// サーバ側のハッシュが異なる場合のみ更新する
					if(( hashSum.equals(file_entry.getHash()) == false)) {

						// path_str still holds only the directory here, so the .sum file lands
						// beside the download. The next line then appends the temporary name.
						DownloadManager.getInstance().writeFile(path_str.toString() + baseName + ".sum", hashSum, "UTF-8");

						// Any leftover partial file is deleted so that the append-mode stream
						// below starts from an empty file.
						path_str.append( baseName ).append( ".downloading" );
						File file = new File( path_str.toString() );
						if (file.exists()) {
							file.delete();
						}
						mDownloadFileSize = 0;
						mDownloadFileSizeCount = 0;

						try {
							file.createNewFile();
						} catch (IOException e) {
							Trace.log(Log.ERROR, "", e);
							mDownloadError = true;
						}
						if (!mDownloadError) {
							StringBuilder builder = new StringBuilder();
							builder.append( file_entry.getUrl() );
							builder.append( "?d=" ).append( DownloadManager.DATE_TIME_FORMAT.format(file_entry.getDate()) );

							FileOutputStream fos = null;
							try {
								// The size is fetched first and then passed with the start offset
								// to the download request.
								mDownloadFileSize = mApiClient.getDownloadFileSize( builder.toString() );
								HttpResponse response = mApiClient.getDownloadFile( builder.toString(), mDownloadFileSizeCount, mDownloadFileSize );
								boolean downloading = false;
								boolean stopDownload = false;
								int statusCode = response.getStatusLine().getStatusCode();
								// Accepts status 200 or 206. Any other status leaves downloading
								// false, so no rename happens and the empty .downloading file
								// remains.
								if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
									//ファイル書き込み
									InputStream is = response.getEntity().getContent();

									fos = new FileOutputStream(file, true);
									byte[] buf = new byte[1024];
									int readSize = is.read(buf);
									while (readSize != -1) {
										fos.write(buf, 0, readSize);
										mDownloadFileSizeCount += readSize;
										// Checked after each write, so a cancelled download keeps
										// the bytes written so far in .downloading and is never
										// renamed.
										if (isCancelled() == true) {
											stopDownload = true;
											break;
										}
										readSize = is.read(buf);
									}

									fos.flush();
									fos.close();
									downloading = true;
								}

								// Only a download that finished and was not cancelled is promoted
								// to .downloaded.
								if( downloading == true && stopDownload == false ){
										StringBuilder complete_path_str = new StringBuilder();

										//書き込み先
										String	complete_file_path = mContext.getFilesDir().toString();
										if( complete_file_path != null ){
											complete_path_str.append( complete_file_path );
											if ("ogg".equals(suffix)) {
												complete_path_str.append( "/sounds/" );
											} else {
												complete_path_str.append( "/swf/" ) ;
											}
										} else {
											complete_path_str.append( "/data/data/").append( mContext.getPackageName() );
											if ("ogg".equals(suffix)) {
												complete_path_str.append( "/files/sounds/" );
											} else {
												complete_path_str.append( "/files/swf/" ) ;
											}
										}

										StringBuilder add_complete_path = new StringBuilder();
										add_complete_path.append( baseName ).append( ".downloaded" );
										complete_path_str.append( add_complete_path.toString() );
										File complete_file = new File( complete_path_str.toString() );

										// The old .downloaded file is removed first so the rename
										// can take its place.
										if( complete_file.exists() ){
											complete_file.delete();
										}
										file.renameTo( complete_file );

										// File objects are immutable, so this still logs the
										// .downloading path.
										Trace.log(Log.DEBUG, "update file: " + file.toString());
								}
							} catch (MalformedURLException e) {
								Trace.log(Log.ERROR, "", e);
								mDownloadError = true;
							} catch (ProtocolException e) {
								Trace.log(Log.ERROR, "", e);
								mDownloadError = true;
							} catch (IOException e) {
								Trace.log(Log.ERROR, "", e);
								mDownloadError = true;
							} finally {
								try {
									if (fos != null) fos.close();
								} catch (IOException e) {
									Trace.log(Log.ERROR, "", e);
								}
							}
						}
					}
				}
			}
			return 0;
		}

		/**
		 * Runs on the UI thread in place of onPostExecute when the task was cancelled.
		 */
		@Override
		protected void onCancelled(){
			if( mApiClient != null ){
				mApiClient.shutdownHttpAPI();
				mApiClient = null;
			}
			manager.mUpdateTask = null;
		}


		/**
		 * The same cleanup after normal completion. Clearing the manager's reference makes
		 * isUpdating return false.
		 */
		public void onPostExecute( Integer result ){
			if( mApiClient != null ){
				mApiClient.shutdownHttpAPI();
				mApiClient = null;
			}
			manager.mUpdateTask = null;
		}

	}

}
