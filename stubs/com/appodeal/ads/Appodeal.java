/*
 * Stand-in for the Appodeal ad SDK, which can't be had here: it holds only the members the
 * fragments call, and it loads and shows no ad.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

public class Appodeal {

    public static final int BANNER = 1;
    public static final int BANNER_BOTTOM = 2;
    public static final int REWARDED_VIDEO = 4;

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void disableNetwork(Context context, String network) {
    }

    /**
     * Always false here; the real SDK can actually show ads.
     */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
