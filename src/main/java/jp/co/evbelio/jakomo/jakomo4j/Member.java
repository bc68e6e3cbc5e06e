/*
 * Holds the profile changes passed to Jakomo.updateProfile: name, email, password, an image stream
 * and an image-delete flag. Every constructor chains to the five-argument one, with password
 * defaulting to null and imageDelete to false. Setters can change single fields afterwards.
 * updateProfile leaves null or empty strings and a null image out of the request, so only the
 * fields set here are sent.
 */
package jp.co.evbelio.jakomo.jakomo4j;

import java.io.InputStream;

/**
 * ユーザー情報の変更を意図したクラス.
 */
public class Member {
	private InputStream mImage = null;
	private String mName = null;
	private String mEmail = null;
	private boolean mImageDelete = false;
	private String mPassword = null;
	
	/**
	 * With no field set, updateProfile sends no request at all.
	 */
	public Member() {}
	public Member(String name, String email, InputStream image) {
		this(name, email, image, false);
	}
	public Member(String name, String email, InputStream image, boolean imageDelete) {
		this(name, email, image, imageDelete, null);
	}
	public Member(String name, String email, boolean imageDelete) {
		this(name, email, null, imageDelete);
	}
	
	public Member(String name, String email, InputStream image, String password) {
		this(name, email, image, false, password);
	}
	
	public Member(String name, String email, boolean imageDelete, String password) {
		this(name, email, null, imageDelete, password);
	}
	public Member(String name, String email, InputStream image, boolean imageDelete, String password) {
		this.mImage = image;
		this.mName = name;
		this.mEmail = email; 
		this.mImageDelete = imageDelete;
		this.mPassword = password;
	}
	
	public String getEmail() {
		return mEmail;
	}

	public InputStream getImage() {
		return mImage;
	}

	public boolean getImageDelete() {
		return mImageDelete;
	}

	public String getName() {
		return mName;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public void setImage(InputStream image) {
		this.mImage = image;
	}

	public void setImageDelete(boolean imageDelete) {
		this.mImageDelete = imageDelete;
	}

	public void setName(String name) {
		this.mName = name;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
}
