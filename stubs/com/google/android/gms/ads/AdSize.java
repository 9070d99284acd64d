// Stand-in for the AdMob SDK, which no registry reachable here serves (see README).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    final int mWidthDp;
    final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    /**
     * The full given width at the standard banner height of 50 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, 50);
    }
}
