/*
 * Plain holder for one downloadable file's id, URL, filename, hash, priority, two dates and an
 * exist flag, all filled through setters after the empty constructor. UpdateManager reads the URL,
 * filename, hash and date to choose the target folder, build request URLs and decide whether to
 * download.
 */
package jp.co.evbelio.wol.storage;

import java.util.Date;

public class FileEntry {
	private int		mId;
	private String	mUrl;
	private String	mFilename;
	/**
	 * Compared by exact string equality with the fetched .sum text. A null value never matches, so
	 * that entry is always downloaded.
	 */
	private String	mHash;
	private String	mPriority;
	private Date	mDate;
	private Date	mLastModifiedUtc;
	/**
	 * Stays false until setExist is called.
	 */
	private boolean mExist;

	public FileEntry() {
	}

	public int getID() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFilename() {
		return mFilename;
	}

	public String getHash() {
		return mHash;
	}

	public String getPriority() {
		return mPriority;
	}

	public Date getDate() {
		return mDate;
	}

	public Date getLastModifiedUTC() {
		return mLastModifiedUtc;
	}

	public void setID(int ID ) {
		mId = ID;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setFilename( String filename ) {
		mFilename = filename;
	}

	public void setHash( String hash ) {
		mHash = hash;
	}

	public void setPriority( String priority ) {
		mPriority = priority;
	}

	public void setDate( Date date ) {
		mDate = date;
	}

	public void setLastModifiedUTC( Date last_modified ) {
		mLastModifiedUtc = last_modified;
	}

	public void setExist( boolean exist ) {
		mExist = exist;
	}

	public boolean isExist(){
		return	mExist;
	}



}
