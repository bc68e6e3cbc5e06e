/*
 * Reports storage state and sizes and formats byte counts for display. The external-storage
 * getters return ERROR when external storage is not mounted, while the internal getter always
 * reads the data directory. size walks a file tree recursively. formatSize turns bytes into KB or
 * MB text with thousands separators, and DebugUtils uses it for its memory figures.
 */
package jp.co.tordalix.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * メモリの状況を取得するクラスです。
 */
public class MemoryStatus {

	/**
	 * Sentinel returned when external storage is not mounted.
	 */
	static final int ERROR = -1;

	/**
	 * 外部ストレージにアクセス可能かチェックします。
	 * 
	 * @return 外部ストレージアクセス可否
	 */
	static public boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * バイトサイズを表記に変換します。
	 * 
	 * @param size バイトサイズ
	 * @return 表記文字列
	 */
	static public String formatSize(long size) {
		String suffix = null;

		// Integer division truncates, so 5000000 becomes 4882 KB and then 4 MB; values under 1024
		// get no suffix.
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;

			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Commas are inserted every three digits from the right, so 3072 MB gives "3,072MB".
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * 外部ストレージの空きサイズを取得します。
	 * 
	 * @return 外部ストレージの空きサイズ
	 */
	static public long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Bytes available are available blocks times block size, computed in long.
			return availableBlocks * blockSize;
		} else {
			return ERROR;
		}
	}

	/**
	 * 内部ストレージの空きサイズを取得します。
	 * 
	 * @return 内部ストレージの空きサイズ
	 */
	static public long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 外部ストレージのサイズを取得します。
	 * 
	 * @return 外部ストレージのサイズ
	 */
	static public long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return ERROR;
		}
	}

	/**
	 * 指定されたディレクトリの使用サイズを取得します。
	 * 
	 * @param dir 対象ディレクトリ
	 * @return 指定されたディレクトリの使用サイズ
	 */
	static public long size(File dir) throws IOException {
		// A null file yields 0 after an error log.
		if (dir == null) {
			Trace.log(Log.ERROR, "not found Directory.");
			return 0;
		}
		if (dir.isDirectory()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			// listFiles can return null, for example when the directory cannot be read, and such a
			// directory then counts as empty.
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					// Recursive call for each entry
					result += size(fileList[i]);
				}
			}
			return result;
		} else {
			// Sum the file size in bytes
			return dir.length();
		}
	}
}
