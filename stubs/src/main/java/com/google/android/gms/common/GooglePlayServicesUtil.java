// Stand-in for the services availability check com.google.android.gms.common (outside code, not
// available here): those services are not installed here, so the answer is always "missing" (not
// 0, success), and the SDK chooses another push provider.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always 1, context unused; Play services checks the device, 0 meaning available.
        return SERVICE_MISSING;
    }
}
