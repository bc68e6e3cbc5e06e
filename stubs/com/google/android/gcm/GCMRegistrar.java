/*
 * Stand-in for the legacy Google Cloud Messaging registrar: no Google Play services on this
 * machine, so nothing registers with GCM and onDestroy has nothing to release.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
    }
}
