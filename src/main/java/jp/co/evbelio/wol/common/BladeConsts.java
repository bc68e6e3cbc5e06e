/*
 * Groups the fixed values that BladeUtility uses to build server hosts, paths and resource URLs
 * for debug, staging and production builds, plus the preference keys and the per-language callback
 * URLs. The private constructor prevents instances from being made.
 */
package jp.co.evbelio.wol.common;

public class BladeConsts {

	public static final String BLADE_VERSION_NAME = "1.2.79";
	/**
	 * Debug path template; getInitialiUrl fills %s with the package code, a dogfooding-prefixed
	 * code or a repository name read from preferences.
	 */
	public static final String DEFAULT_DEBUG_DIRECTORY = "/blade_%s/index_local.php";
	public static final String DEFAULT_DEBUG_DOMAIN = "app.dev3.gameserver.example";
	protected static final String DEFAULT_DEBUG_RES_DOMAIN = "res.dev3.gameserver.example:8080/blade_res_%s";

	protected static final String DEFAULT_PROP_DIRECTORY = "/%s";
	protected static final String DEFAULT_PROP_DOMAIN = "app.%s.gameserver.example";
	/**
	 * Takes two placeholders, and getResouceUrl fills both with the same package code; the staging
	 * resource template below works the same way.
	 */
	protected static final String DEFAULT_PROP_RES_DOMAIN = "res.%s.gameserver.example/%s";
	protected static final String DEFAULT_STAGING_DIRECTORY = "/%s/index_staging.php";
	protected static final String DEFAULT_STAGING_DOMAIN = "app.s.%s.gameserver.example";
	protected static final String DEFAULT_STAGING_RES_DOMAIN = "res.s.%s.gameserver.example/%s";
	public static final String DEV_REPOSITORY_4_DOGFOODING = "dogfooding";
	public static final String DH_VERSION_NAME_SUFFIX = ".4DH";

	protected static final String PACKAGE_EN = "en";

	protected static final String PACKAGE_JP = "ja";

	/**
	 * Name of the preferences file that getInitialiUrl reads in debug builds; the repo key below
	 * names the repository override stored in it.
	 */
	public static final String SHARED_PREFERENCES_KEY_DEBUG = "debug";
	public static final String SHARED_PREFERENCES_KEY_REPO = "repo";
	public static final String SHARED_PREFERENCES_KEY_PID = "pid";
	public static final String SHARED_PREFERENCES_KEY_VER = "ver";

	protected static final String TWITTER_CALLBACK_URL_EN = "http://www.portal-en.example/twitter";
	protected static final String TWITTER_CALLBACK_URL_JP = "http://www.portal-jp.example/twitter";

	private BladeConsts() {
	}
}
