/*
 * Downloads a list of file entries in the background into the app's files directory, putting ogg
 * files under sounds and every other file under swf, and reports each entry's outcome to a
 * JavaScript callback as a JSON string. A singleton DownloadManager holds the entry list set by
 * init, the callback name and a running total of downloaded bytes. Download first purges cached
 * files when that total exceeds 50 MB, then starts a DownloadAsyncTask that reads the list and
 * callback from the manager. For each entry, the task fetches a .sum hash, writes to a .tmp file
 * (resuming from its current length when the hash is unchanged), renames it on success and adds
 * its size to the total. When the task finishes or is cancelled, it clears the manager's task
 * reference and downloading flag.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.storage.FileEntry;
import jp.co.tordalix.util.MemoryStatus;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds shared state for one download at a time, plus file helpers for reading, writing, sorting
 * by modification time and purging cached files.
 */
public class DownloadManager {
	/**
	 * Created lazily by getInstance or init, so both calls return the same instance.
	 */
	private static DownloadManager sInstance = null;
	//ダウンロード対象のリスト
	List mDownloadList;
	//ファイルダウンロード用
	DownloadAsyncTask mDownloadTask = null;
	//ダウンロード状況通知用のjsコールバック
	String mJsCallback;
	//ダウンロード中かの判別用
	boolean mDownloading;
	/**
	 * Formats an entry date as 14 digits, year through second, for the ?d= query on the .sum URL.
	 */
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	//ベースのファイルサイズ
	private long mDownloadFileSize = 0;
	//最大許可ファイルサイズ(50MB)
	private static final long MAX_ALLOCATE_FILESIZE = 50*1024*1024;
	
	
	/**
	 * Sorts oldest first; sort uses it to order directory listings.
	 */
	Comparator comparator = new LastModifiedComparator();
	

	public static DownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadManager();
		}
		return sInstance;
	}
	
	/**
	 * Replaces the list on the shared instance. The task counts the list when it is built and
	 * walks it in the background, so call init before Download.
	 */
	public static void init(List downloadList) {
		if (sInstance == null) {
			sInstance = new DownloadManager();
		}
		sInstance.mDownloadList = downloadList;
		
	}
	
	/*
	 * ファイルダウンロード開始
	 * @param Context context
	 * @param String jsCallback	ダウンロード状況通知用のコールバック関数
	 */
	public DownloadAsyncTask Download(Context context, String jsCallback){
		// Runs before the task is created, so any purge happens before new files are written.
		checkDownloadFileCapacity(context);
		mJsCallback = jsCallback;
		mDownloadTask = new DownloadAsyncTask(this,context);
		// The argument is not read by doInBackground.
		mDownloadTask.execute(0);
		
		return mDownloadTask;
	}
	
	/*
	 * ファイルダウンロード実行中かの判断
	 */
	public boolean isDownloading(){
		// Before the first Download, and after a finished task has cleared mDownloadTask, this
		// returns false whatever mDownloading holds.
		if(mDownloadTask != null) {
			return mDownloading;
		}
		return false;
	}
	
	/*
	 * 指定されたディレクトリを作成
	 */
	public void makeDir(Context context, String path) {
		// Builds the directory under the files directory, for example path "sounds" gives
		// <filesDir>/sounds.
		StringBuilder filename = new StringBuilder();
		String filesDir = context.getFilesDir().toString();
		if(filesDir == null) {
			filename.append("/data/data/");
			filename.append(context.getPackageName());
			filename.append("/files/");
		}else{
			filename.append(filesDir);
			filename.append("/");
		}
		filename.append(path);
		File dir = new File(filename.toString());
		// mkdir creates only the last level, and it returns false without throwing when the
		// directory exists or its parent is missing.
		dir.mkdir();
	}
	
	/*
	 * ファイルを読み込む(バイナリ取得)
	 */
	public byte[] readBinaryFile(Context context, String filename) {
		// Stays null when the file is missing or reading throws, so callers must check for null.
		byte[] ret = null;
		File file = new File(filename);
		if (file.exists()) {
			byte[] buf = new byte[1024];
			ByteArrayOutputStream baos = null;
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				baos = new ByteArrayOutputStream();
				while (true) {
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					int len = bis.read(buf);
					if (len == -1) {
						break;
					}
					baos.write(buf, 0, len);
				}
				ret = baos.toByteArray();
			} catch (Exception e) {
				Trace.log(Log.ERROR,"",e);
			} finally {
				try {
					if (bis != null)
						bis.close();
					if (baos != null)
						baos.close();
				} catch (Exception e) {
					Trace.log(Log.ERROR,"",e);
				}
			}
		}
		
		return ret;
	}
	
	/*
	 * ファイルを読み込む(テキスト取得)
	 * @return 取得した内容(ファイルがない場合はnull)
	 */
	public String readFile(Context context, String filename) {
		String ret = null;
		byte[] buf = readBinaryFile(context, filename);
		if(buf != null){
			// Decodes the bytes with the platform default charset.
			ret = new String(buf);
		}
		return ret;
	}
	
	/*
	 * ファイルに書き出し
	 * @param path		保存先パス
	 * @param contents	保存内容(テキスト情報)
	 * @param enc		エンコード情報
	 */
	public void writeFile(String path, String contents, String enc) {
		BufferedWriter bufferedWriter = null;		
		try {
			// Replaces any text already at the path, so a .sum holds only the latest hash.
			bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(path, false),enc));
			// Errors are logged and swallowed, so the caller gets no signal that the write failed.
			bufferedWriter.write(contents);
			bufferedWriter.flush();
		} catch(Exception e) {
			Trace.log(Log.ERROR, "writefile : ", e);
		} finally {
			if (bufferedWriter != null) {
				try { bufferedWriter.close(); } catch (IOException e) { Trace.log(Log.ERROR, "writefile : ", e); }
			}
		}
	}
	
	/*
	 * ディレクトリ内のファイルをリストに格納する(更新日時が古い順)
	 * @param dir		ディレクトリ
	 */
	public ArrayList sort(File dir){
	    //ファイルの一覧を取得
	    File[] files = dir.listFiles();
	     
	    //ファイルが存在しない場合はnullを返却
	    if(files == null || files.length == 0) {
	    	// Also null when dir is not a directory, so callers check for null before iterating.
	    	return null;
	    }
	     
	    ArrayList filesList = new ArrayList(); 
	     
	    //ファイル一覧を配列から配列リストに変換
	    for(int i=0; i<files.length; i++){
	    	filesList.add(files[i]);
	    }
	     
	    //配列リストソート実行(更新日時でソート)
	    Collections.sort(filesList, comparator); 
	     
	    return filesList;
	}
	/*
	 * ファイルサイズをインクリメント
	 * @param size		ファイルサイズ
	 */
	public void addFileSize(long size){
		//　現在のダウンロードサイズ + ファイルサイズ
		mDownloadFileSize  += size;
	}
	/*
	 * ファイルサイズをデクリメント
	 * @param size		ファイルサイズ
	 */
	public void subFileSize(long size){
		//現在のダウンロードサイズ - ファイルサイズ
		mDownloadFileSize  -= size;
		
		//　ダウンロードサイズが0を下回った時は0に補正
		if(mDownloadFileSize < 0){
			// Keeps the tally from going negative, for example 100 minus 300 becomes 0, not -200.
			mDownloadFileSize = 0;
		}
		
	}
	/*
	 * 更新日時比較用クラス
	 */
	class LastModifiedComparator implements Comparator
	{
		public int compare( Object obj0, Object obj1 )
		{
			File file0 = (File)obj0;
			File file1 = (File)obj1;
			
			// Long.compare gives ascending order without the overflow that subtracting two longs
			// could cause.
			return Long.compare(file0.lastModified(), file1.lastModified());
		}
	}
	/*
	 * ダウンロードファイルが指定以上の容量の場合、保存済みのファイルを削除する
	 * @param context	Application Context
	 */	
	public boolean checkDownloadFileCapacity(Context context){
		
		// True only when the tally was over the limit and the purge ran.
		boolean ret = false;
		
		//ダウンロードファイルサイズが指定以上の場合は保存済みファイルを削除
		if(mDownloadFileSize > MAX_ALLOCATE_FILESIZE){
			String filesDir =null;
			//base64フォルダ内のdatファイルを削除
			StringBuilder basePath = new StringBuilder();
			filesDir = context.getFilesDir().toString();
			if(filesDir  != null) {
				basePath.append(filesDir);
				basePath.append("/base64");
			} else {
				basePath.append("/data/data/");
				basePath.append(context.getPackageName());
				basePath.append("/files/base64");
			}
			File baseDir = new File(basePath.toString());
			// Any file whose suffix is dat is deleted, whatever its age.
			ArrayList dir_all = sort(baseDir);
			//指定されたフォルダにファイルが存在する場合
			if(dir_all != null){ 
				for (int i=0; i<dir_all.size(); i++) {
					File file = (File)dir_all.get(i);
					//拡張子判別
					String extension = StringUtils.getSuffix((file.toString()));
					//拡張子がdatの場合
					if(extension.equals("dat")){
						// The delete result is ignored, so a file that cannot be removed stays
						// without any log.
						file.delete();
					}
				}
			}
			
			//soundsフォルダ内のoggファイルを削除
			StringBuilder soundPath = new StringBuilder();
			if(filesDir  != null) {
				soundPath.append(filesDir);
				soundPath.append("/sounds");
			} else {
				soundPath.append("/data/data/");
				soundPath.append(context.getPackageName());
				soundPath.append("/files/sounds");
			}
	
			//指定フォルダ下のファイル一覧を取得
			File soundDir = new File(soundPath.toString());			
			dir_all = sort(soundDir);
			
			//指定されたフォルダにファイルが存在する場合
			if(dir_all != null){ 
				for (int i=0; i<dir_all.size(); i++) {
					File file = (File)dir_all.get(i);
					//拡張子判別
					String extension = StringUtils.getSuffix((file.toString()));
					//拡張子がoggの場合
					if(extension.equals("ogg")){
						file.delete();
					}
				}
			}
			
			
			//swfフォルダ内のswfファイルを削除
			StringBuilder swfPath = new StringBuilder();
			if(filesDir  != null) {
				swfPath.append(filesDir);
				swfPath.append("/swf");
			} else {
				swfPath.append("/data/data/");
				swfPath.append(context.getPackageName());
				swfPath.append("/files/swf");
			}

			//指定フォルダ下のファイル一覧を取得
			File swfDir = new File(swfPath.toString());			
			dir_all = sort(swfDir);
			
			//指定されたフォルダにファイルが存在する場合
			if(dir_all != null){ 
				for (int i=0; i<dir_all.size(); i++) {
					File file = (File)dir_all.get(i);
					//拡張子判別
					String extension = StringUtils.getSuffix((file.toString()));
					//拡張子がswfの場合
					if(extension.equals("swf")){
						file.delete();
					}
				}
			}
			
			
			//ファイルサイズをリセット
			mDownloadFileSize = 0;
			//削除を行った場合はtrueを返す
			ret = true;
		}
		return ret;
	}

	/*
	 * 初期ベースファイルサイズを計算
	 * @param file	ベースファイルが存在するフォルダ
	 */
	public void checkFileSize(File file){
		/*
		 * ベースファイルサイズの確認
		 */
		try{
			// Replaces the tally with the size MemoryStatus reports for the given folder. On an
			// exception, the previous tally is kept.
			mDownloadFileSize = MemoryStatus.size(file);
		}catch(Exception e){
			Trace.log(Log.ERROR,"",e);
		}

	}
	
	/*
	 * ファイルの更新日時を更新する
	 */
	public void updateLastModified(File file){
		//ファイル情報をdebgu出力
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		// The old timestamp is formatted only when debug tracing is on.
		if(Trace.isDebug()){
			Date lastModifiedDate = new Date(file.lastModified());
			Trace.log(Log.DEBUG,file.getName()+":"+df.format(lastModifiedDate));
		}
		
		/*
		 * 最終更新時間を変更する
		 */
		//ベースフォルダ内でコールされたファイルの更新日時変更
		Date date = new Date(System.currentTimeMillis());

		//更新日時をlongに変換(long)
		long dateLong = date.getTime();
		//更新日時をセットし、フラグを受け取る
		boolean flag = file.setLastModified(dateLong);
		
		// This line always calls Trace.log, even when isDebug is false.
		Trace.log(Log.DEBUG,file.getName()+" update :"+df.format(date));
		// setLastModified returns false when the timestamp could not be changed, which is only
		// logged.
		if(!flag){
			Trace.log(Log.ERROR,file.getName()+" update Error!!");
		}
		
	}

	/**
	 * Walks the manager's list once on a background thread, fetching and saving each entry and
	 * sending a JSON status per entry to the manager's callback.
	 */
	public static class DownloadAsyncTask extends AsyncTask<Integer, Integer, Integer>{
		final DownloadManager downloadManager;
		private BladeApiClient mApiClient = null;
		/**
		 * This Integer shadows the outer long tally. It holds the size the server reports for the
		 * current file and is passed to getDownloadFile.
		 */
		private Integer mDownloadFileSize = 0;
		/**
		 * Bytes already in the .tmp file, used as the resume offset and grown as chunks are
		 * written.
		 */
		private Integer mDownloadFileSizeCount = 0;
		private int  mDownloadFileCount = 0;
		/**
		 * One-based index of the current entry. It equals mDownloadFileCount on the last entry,
		 * which yields the Complete result.
		 */
		private int mDownloadProgress = 0;
		private boolean mDownloadError = false;
		private boolean mUpdateFile = false;
		private boolean mDownloadCompleted = false ;
		private Context mContext;
		
		// リソースファイルダウンロード
		public DownloadAsyncTask(DownloadManager downloadmanager,Context context) {
			super();
			downloadManager = downloadmanager;
			mContext = context;
			mUpdateFile = false;
			//ダウンロード中のフラグをON
			downloadManager.mDownloading = true;
			//初期化
			mDownloadError = false;
			mDownloadProgress = 0;
			mDownloadCompleted = false;
			// The total is fixed here, so the progress and total values in the callbacks use this
			// count.
			if(downloadManager.mDownloadList != null && downloadManager.mDownloadList.size() > 0){
				mDownloadFileCount = downloadManager.mDownloadList.size();
			}else{
				mDownloadFileCount = 0;
			}
			mApiClient = new BladeApiClient(mContext);
		}
		
		/*
		 * 指定ディレクトリ配下に収まるファイル名かを判定する
		 */
		private static boolean isInsideDir(String dir, String name) {
			// A null name is rejected outright.
			if (name == null) {
				return false;
			}
			try {
				// Canonical paths resolve .. and symlinks, so with dir /f/swf and name ../x the
				// target /f/x fails the check.
				String base = new File(dir).getCanonicalPath();
				String target = new File(dir, name).getCanonicalPath();
				// Appending the separator keeps a sibling such as /f/swfx from matching the prefix
				// /f/swf.
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				Trace.log(Log.ERROR,"",e);
				return false;
			}
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {

			File file = null;

			// A null list skips all work and returns 0.
			if(downloadManager.mDownloadList != null){		
			//ダウンロードリストを順に処理
			for (Object item : downloadManager.mDownloadList){
					FileEntry entry = (FileEntry) item;
					//タスクがキャンセルされていた場合終了する
					if(isCancelled()){
						// Checked before each entry, so an entry never starts after cancellation.
						break;
					}

					//ダウンロード進捗ステータス
					mDownloadProgress++;
					//ダウンロードエラー判断フラグ(true:ダウンロードエラー、false:ダウンロード成功)
					mDownloadError = false;
					
					//拡張子以外のファイル名を取得
					String filename = StringUtils.removeFileExtension(entry.getFilename());
					
					//拡張子を判定し、保存先を決定する
					String extension = StringUtils.getSuffix(entry.getFilename());
					
					//ファイルパスを設定
					StringBuilder path = new StringBuilder();
					// Chooses the save folder by the suffix of the full file name: ogg goes to
					// sounds, anything else to swf.
					String filesDir = mContext.getFilesDir().toString();
					if(filesDir != null) {
						path.append(filesDir);
						if("ogg".equals(extension)){
							path.append("/sounds/");
						}else{
							path.append("/swf/");
						}
					} else {
						path.append("/data/data/");
						path.append(mContext.getPackageName());
						if("ogg".equals(extension)){
							path.append("/files/sounds/");
						}else{
							path.append("/files/swf/");
						}
					}
					
					//保存先ディレクトリ配下のファイル名かを判定
					String saveDir = path.toString();
					// The name, its .tmp and its .sum must all resolve inside the save folder.
					// Otherwise nothing is written and the entry is reported as Fail.
					boolean validPath = isInsideDir(saveDir, entry.getFilename())
							&& isInsideDir(saveDir, filename + ".tmp")
							&& isInsideDir(saveDir, filename + ".sum");
					
					StringBuilder sumFileUrl;
					String sumHash = null;
					//SUM ファイルの取得
					sumFileUrl = new StringBuilder()
					.append(entry.getUrl())
					.append(".sum")
					.append("?d=").append(DownloadManager.DATE_TIME_FORMAT.format(entry.getDate()));
					
					// Any fetch error leaves sumHash null, which counts as no update and drops the
					// ?d= hash from the file URL.
					try {
						sumHash = mApiClient.getTextString(sumFileUrl.toString());
					} catch (BladeApiException e) {
						Trace.log(Log.ERROR, "jsDownloadFiles", e);
					} catch (CryptoException e) {
						Trace.log(Log.ERROR, "jsDownloadFiles", e);	    	    						
					}
					
					//ハッシュ比較による更新判定
					mUpdateFile = false;
					// A fetched hash that differs from the entry's hash marks the file for a fresh
					// download and saves the new hash to the .sum file.
					if (sumHash != null) {
						if (!sumHash.equals(entry.getHash())) {
							mUpdateFile=true;					
							if (validPath) {
								downloadManager.writeFile(path.toString()+filename+ ".sum", sumHash, "UTF-8");
							}
						}
						
					}
					
					// A must-update entry that already exists and whose hash has not changed is
					// reported as Success without a download.
					if (validPath && entry.getPriority().equals("must-update") && entry.isExist() && !mUpdateFile) {
						
						// 必須ファイルが既に存在し更新不要な場合はダウンロードをスキップ
						try {
							JSONObject exStatus = new JSONObject();
							if (mDownloadProgress == mDownloadFileCount) {
								exStatus.put("result", "Complete");
								mDownloadCompleted = true;
							} else {
								exStatus.put("result", "Progress");
							}
							exStatus.put("progress", String.valueOf(mDownloadProgress));
							exStatus.put("total", String.valueOf(mDownloadFileCount));
							exStatus.put("url", entry.getUrl());
							exStatus.put("download", "Success");
							CallbackManager.getInstance().execJsCallback(downloadManager.mJsCallback, exStatus.toString());
						} catch (JSONException e) {
							Trace.log(Log.ERROR,"",e);
						}
						// The progress counter was already increased for this entry, so skipped
						// entries still count toward Complete.
						continue;
					}
					
					//ファイルパスの設定
					path.append(filename);
					//ダウンロード中は拡張子を.tmpとし、完了後に名前を変更する
					path.append(".tmp");
					
					Trace.log(Log.DEBUG,"writefile: "+path.toString());

					// With an invalid path, file is set to null so the later null check also marks
					// the error.
					if(!validPath){
						file = null;
						//ダウンロードエラーフラグをONにする
						mDownloadError = true;
					}else{
					try{
						file = new File(path.toString());
						// A changed hash discards the old .tmp and starts from byte 0. Otherwise
						// the existing .tmp length becomes the resume offset.
						if(file.exists()){
							//ファイルが既に存在する場合
							if(mUpdateFile){
								//ハッシュが更新されていた場合はファイルを削除
								file.delete();
								mDownloadFileSize = 0;
								mDownloadFileSizeCount = 0;
								try {
									file.createNewFile();
								} catch (IOException e) {
									Trace.log(Log.ERROR,"",e);
									//ダウンロードエラーフラグをONにする
									mDownloadError = true;
								}
							}else{
								//ダウンロード済みのファイルサイズから再開する
								mDownloadFileSize = 0;
								// The cast truncates lengths over Integer.MAX_VALUE.
								mDownloadFileSizeCount = (int) file.length();
							}
						}else{
							mDownloadFileSize = 0;
							mDownloadFileSizeCount = 0;
							try {
								file.createNewFile();
							} catch (IOException e) {
								Trace.log(Log.ERROR,"",e);
								//ダウンロードエラーフラグをONにする
								mDownloadError = true;
							}
						}
					}catch(NullPointerException e){
						//ファイルの存在確認をしている際、ファイル名が不正の場合は、
						//nullポインタ例外になるので、ダウンロードはしない。
						Trace.log(Log.ERROR,"",e);
						//ダウンロードエラーフラグをONにする
						mDownloadError = true;
					}   
				
					}
					// Also catches the file staying null from an earlier entry or from the
					// invalid-path branch.
					if(file == null){
						//ダウンロードエラーフラグをONにする
						mDownloadError = true;
					}
					
					if(!mDownloadError){
					  //ダウンロード開始
					  StringBuilder downloadFileBody = new StringBuilder();
					  downloadFileBody.append(entry.getUrl());
					  // Adding the hash as a query changes the URL whenever the content changes.
					  if(sumHash != null) {
						  downloadFileBody.append("?d=");
						  downloadFileBody.append(sumHash);
					  }

					  int result = -1;
					  FileOutputStream fos = null;
					  try{
						  
						  //ファイルサイズを設定
						  mDownloadFileSize =  mApiClient.getDownloadFileSize(downloadFileBody.toString());

						  
						  HttpResponse response = mApiClient.getDownloadFile(downloadFileBody.toString(),mDownloadFileSizeCount,mDownloadFileSize);
							
						  result = response.getStatusLine().getStatusCode();		
						  // Any status other than 200 or 206 writes nothing and is reported as
						  // Fail below.
						  if(result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_PARTIAL){
							  //ダウンロードの処理
							  InputStream bis = response.getEntity().getContent();
							  // A 206 body is appended after the bytes already in the .tmp, which
							  // matches the resume offset sent with the request. A 200 body is the
							  // whole file, so it replaces the .tmp.
							  fos = new FileOutputStream(file, result == HttpURLConnection.HTTP_PARTIAL);
							  byte[] buf = new byte[1024];
							  int len = bis.read(buf);
							  // The error flag stays set unless end of stream is reached, so an
							  // exception or cancellation mid-stream leaves the entry marked
							  // failed.
							  mDownloadError = true;
							  while (true) {
								  //ストリームの内容が無くなるまでファイルに書き込む
								  if (len == -1){
									  //ダウンロードエラーフラグをOFFにする
									  mDownloadError = false;
									  break;
								  }
								  fos.write(buf, 0, len);
								  // Keeps the offset current, so a cancelled file can resume from
								  // its written length next time.
								  mDownloadFileSizeCount += len;

								  //タスクがキャンセルされていた場合終了する
								  if(isCancelled()){
									  // Stops the stream loop, leaving the partial .tmp for a
									  // later resume.
									  mDownloadError = true;
									  // The outer loop then stops before the next entry.
									  break;
								  }
								  len = bis.read(buf);
							  }
							  fos.flush();
					  		  fos.close();
				  		  }
					  }catch(MalformedURLException e){
						  Trace.log(Log.ERROR,"",e);
						  //ダウンロードエラーフラグをONにする
						  mDownloadError = true;
					  }catch(ProtocolException e){
						  Trace.log(Log.ERROR,"",e);
						  //ダウンロードエラーフラグをONにする
						  mDownloadError = true;
					  }catch(IOException e){
						  Trace.log(Log.ERROR,"",e);
						  //ダウンロードエラーフラグをONにする
						  mDownloadError = true;
					  }finally{
					  try{
						  // Closes the stream again for paths where an exception skipped the close
						  // above.
						  if(fos != null) fos.close();
					  }catch(IOException e){
						  Trace.log(Log.ERROR,"",e);
					  }
					  try{
						  //Json形式の変数を作成
						  JSONObject status = new JSONObject();
				  		  // Reaching the last index reports Complete even if earlier entries
				  		  // failed.
				  		  if(mDownloadProgress == mDownloadFileCount){
				  			  //全ファイルのダウンロードが完了した時
				  			  status.put("result","Complete");
				  			  mDownloadCompleted = true;
				  		  } else {
				  			  //ダウンロード中の時
				  			  status.put("result","Progress");
				  		  }
				  		  status.put("progress", String.valueOf(mDownloadProgress));
						  status.put("total", String.valueOf(mDownloadFileCount));
						  status.put("url", entry.getUrl());
						  // Renames only when the response status was 200 or 206 and the whole
						  // stream was read without error.
						  if(result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_PARTIAL){
							  if(!mDownloadError){
								  //ダウンロード完了時に保存ファイルを.tmpから元のファイル名に変更する
								  path = new StringBuilder();
								  String renameDir = mContext.getFilesDir().toString();
								  if(renameDir != null) {
									  path.append(renameDir);
									  if("ogg".equals(extension)){
										  path.append("/sounds/");
									  }else{
										  path.append("/swf/");
									  }
								  } else {
									  path.append("/data/data/");
									  path.append(mContext.getPackageName());
									  if("ogg".equals(extension)){
										  path.append("/files/sounds/");
									  }else{
										  path.append("/files/swf/");
									  }
								  }
								  path.append(entry.getFilename());
								  //名前変更前にファイルサイズを取得する
								  long downloadedSize = file.length();
								  // The rename result is ignored, so a failed rename is still
								  // reported as Success.
								  file.renameTo(new File(path.toString()));
								  //ファイルサイズを+
								  downloadManager.addFileSize(downloadedSize);
								  Trace.log(Log.DEBUG,"rename file: "+ path.toString());
								  status.put("download","Success");
							  }else{
								  status.put("download","Fail");
							  }
						  }else{
							  status.put("download","Fail");
						  }
						  // One callback is sent per attempted entry, after the output stream is
						  // closed.
						  CallbackManager.getInstance().execJsCallback(downloadManager.mJsCallback, status.toString());    			    					  
		    			    					  
					  }catch(JSONException e){
						  Trace.log(Log.ERROR,"",e);
					  }
					  }
					  
					  
					}else{
						//ダウンロードエラー時の処理
						try{
							//Json形式の変数を作成
							 JSONObject status = new JSONObject();
					  		 // Unlike the success path, this branch does not set
					  		 // mDownloadCompleted.
					  		 if(mDownloadProgress == mDownloadFileCount){
					  			 //全ファイルの処理が終わった時
					  			 status.put("result","Complete");
					  		 } else {
					  			 //ダウンロード中の時
					  			 status.put("result","Progress");
					  		 }
					  		 status.put("progress", String.valueOf(mDownloadProgress));
							 status.put("total", String.valueOf(mDownloadFileCount));
							 status.put("url", entry.getUrl());
							 status.put("download","Fail");
							 CallbackManager.getInstance().execJsCallback(downloadManager.mJsCallback, status.toString());    			    					  
	    			    					  
						}catch(JSONException e){
							Trace.log(Log.ERROR,"",e);
						}
					}
				}//end for
			}
			// The return value is constant, and onPostExecute does not read it.
			return 0;
		}

		@Override
		protected void onCancelled() {
			// Shuts down the HTTP client and clears shared state so isDownloading reports false
			// and a new Download can start.
			if(mApiClient != null){
				mApiClient.shutdownHttpAPI();
				mApiClient = null;
			}
			this.downloadManager.mDownloadTask = null;
			this.downloadManager.mDownloading = false;
		}

		/**
		 * Same cleanup as onCancelled. It runs on the main thread after doInBackground returns.
		 */
		public void onPostExecute(Integer result){
			if(mApiClient != null){
				mApiClient.shutdownHttpAPI();
				mApiClient = null;
			}
			this.downloadManager.mDownloadTask = null;
			this.downloadManager.mDownloading = false;
		}
		
	}
}
