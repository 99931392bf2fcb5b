// Stand-in for the Appnext ad SDK, which no registry serves: the one member the app calls. It shows
// no ad; it only logs the call so the app runs without the SDK.
package com.appnext.appnextinterstitial;

import android.app.Activity;
import android.util.Log;

public class InterstitialManager {

    /**
     * The activity and type arguments are ignored here, whereas the Appnext SDK uses the activity
     * to display its interstitial.
     */
    public static void showInterstitial(Activity activity, String placementId, int type) {
        Log.i("InterstitialManager", "ad stand-in: no interstitial for " + placementId);
    }
}
