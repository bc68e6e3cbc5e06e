/*
 * Builds an account id and access token from a login callback URL whose parameters follow '#'.
 * parse returns null whenever a required part is absent or unreadable.
 */
package jp.co.evbelio.wol.ateamid;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    public final long mAteamId;
    public final AccessToken mToken;

    public AccountInfo(long ateamid, AccessToken token) {
        mAteamId = ateamid;
        mToken = token;
    }

    static AccountInfo parse(Context context, String authorizedUrl) {
        if (authorizedUrl == null) {
            return null;
        }
        final Uri uri = Uri.parse(authorizedUrl.replaceFirst("#", "?"));

        final String access_token = uri.getQueryParameter("access_token");
        if (access_token == null)
            return null;

        final String idToken = uri.getQueryParameter("id_token");
        if (idToken == null)
            return null;

        String decBody = null;
        try {
            // The whole id_token is Base64-decoded and read as one JSON object; malformed Base64
            // throws IllegalArgumentException, which yields null.
            decBody = new String(Base64.decode(idToken, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }

        long sub = 0;
        long iat = 0;
        long exp = 0;
        try {
            // sub becomes the account id and iat/exp the token times; a missing key, or a value
            // that cannot be read as a long, throws JSONException and yields null.
            final JSONObject jo = new JSONObject(decBody);
            sub = jo.getLong("sub");
            iat = jo.getLong("iat");
            exp = jo.getLong("exp");
        } catch (JSONException e) {
            return null;
        }

        AccessToken accessToken = new AccessToken(access_token, iat, exp);
        return new AccountInfo(sub, accessToken);
    }

}
