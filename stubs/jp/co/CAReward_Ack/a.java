/*
 * Stand-in for the CA Reward SDK's start-up manager, under the short names the code uses: no ad
 * network on this machine. c(context, listener) makes the manager; g() starts it, and as nothing
 * here has to be fetched first, the listener hears onSDKReady on the main looper.
 */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.cyberagent.adteck.b;

public class a {
    private final b mListener;

    private a(b listener) {
        mListener = listener;
    }

    public static a c(Context context, b listener) {
        return new a(listener);
    }

    public void g() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onSDKReady();
            }
        });
    }
}
