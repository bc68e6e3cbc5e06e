/*
 * Supplies the custom URL scheme that login callback URLs are built from and matched against.
 */
package jp.co.evbelio.wol.ateamid;

public class AteamIdConsts {
    private final static String ATEAMID_CALLBACK_URL_SCHEME = "legionwar://";

    public static String urlScheme() {

        return ATEAMID_CALLBACK_URL_SCHEME;
    }
}
