/*
 * Reports a download's outcome: success with a byte count, failure, or a file that is already
 * current.
 */
package jp.co.evbelio.wol.download;

public interface DownloadListener {
	public void onDownloadSuccess( String url, Long result, String tag );

	public void onDownloadFail( String url, String tag );

	public void onDownloadAlreadyUpdated( String url, String tag );
}
