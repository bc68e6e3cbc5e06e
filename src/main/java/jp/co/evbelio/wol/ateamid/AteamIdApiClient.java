/*
 * Posts form parameters to a URL on a background thread, decodes the reply with the shared key and
 * reports the server's verdict to a listener on the UI thread. Callers set the URL, params and
 * listener before execute(). doInBackground fills mMessage, mRequestUrl and mConnectionSuccessed,
 * and onPostExecute reads them to choose between the success and failure callbacks. Each instance
 * serves one request, since its HTTP client is shut down and dropped afterwards.
 */
package jp.co.evbelio.wol.ateamid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.crypto.ArcFourCipher;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AteamIdApiClient extends AsyncTask<Void, Void, String> {
    /**
     * One of these is called per finished task; connected tells failure handlers whether a reply
     * was decoded at all.
     */
    public interface AteamIdFinishListener {
        public void AteamIdAuthSuccess(String message, String url);
        public void AteamIdAuthFail(String message, String url, boolean connected);
    }

    BladeApiClient mApiClient;
    String mUrl;
    ArrayList<NameValuePair> mParams;
    String mMessage = null;
    String mRequestUrl = null;
    /**
     * Set only after a reply was decrypted and carried a result field. False therefore covers no
     * response, I/O or API errors, and undecodable bodies.
     */
    boolean mConnectionSuccessed = false;
    AteamIdFinishListener mAteamIdListener = null;

    public AteamIdApiClient(Context context) {
        mApiClient = new BladeApiClient(context);
    }

    public void setListener(AteamIdFinishListener listener) {
        mAteamIdListener = listener;
    }

    public void setParams(ArrayList<NameValuePair> params) {
        mParams = params;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Any path that does not reach a parsed result returns this default, which onPostExecute
        // treats as failure.
        String result = "Fail";
        try {
            final HttpResponse response = mApiClient.post(mUrl, mParams);
            if (response == null) {
                return result;
            }

            try {
                final byte[] encrypted = EntityUtils.toByteArray(response.getEntity());
                final RsaKeyManager mgr = RsaKeyManager.getInstance();
                // The body goes through ArcFourCipher.encrypt with the RsaKeyManager shared key,
                // and the output is read as UTF-8 JSON.
                final byte[] decrypted = ArcFourCipher.encrypt(encrypted, mgr.getSharedKey());
                final JSONObject json = new JSONObject(new String(decrypted, "UTF-8"));

                // A missing result key throws JSONException here, before the connection flag is
                // set; message and url stay optional.
                result = json.getString("result");

                if (!json.isNull("message")) {
                    mMessage = json.getString("message");
                }
                if (!json.isNull("url")) {
                    mRequestUrl = json.getString("url");
                }
                mConnectionSuccessed = true;
            } catch (final CryptoException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (final JSONException e) {
                Trace.log(Log.ERROR, "", e);
            }
        } catch (BladeApiException e) {
            return result;
        } catch (IOException e) {
            return result;
        } finally {
            // Runs on every exit, including the early returns, so the client is shut down and the
            // field nulled whatever happened.
            mApiClient.shutdownHttpAPI();
            mApiClient = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // doInBackground's finally has normally nulled the client already, so this check avoids a
        // second shutdown.
        if (mApiClient != null) {
            mApiClient.shutdownHttpAPI();
            mApiClient = null;
        }

        if (mAteamIdListener != null) {
            // Only the exact string Success counts as success; any other value, including the Fail
            // default, goes to the failure callback.
            if ("Success".equals(result)) {
                mAteamIdListener.AteamIdAuthSuccess(mMessage, mRequestUrl);
            } else {
                mAteamIdListener.AteamIdAuthFail(mMessage, mRequestUrl, mConnectionSuccessed);
            }
        }

        // Dropping the listener releases the caller's callbacks once they have run.
        mAteamIdListener = null;
    }

}
