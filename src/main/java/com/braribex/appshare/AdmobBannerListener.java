/*
 * Handles AdMob banner events for a BaseActivity. A failed request passes control to the
 * activity's MoPub banner. A click or open stamps the AdMob click time, which canLoadBanner later
 * uses for its 10-minute cooldown.
 */
package com.braribex.appshare;

import com.google.android.gms.ads.AdListener;

class AdmobBannerListener extends AdListener {
    final BaseActivity activity;

    AdmobBannerListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Fall back to the MoPub banner when an ad request fails.
        Utils.Log("Admob ad failed : " + errorCode);
        activity.loadMopubBanner();
        super.onAdFailedToLoad(errorCode);
    }


    @Override
    public void onAdClicked() {
        Utils.Log("Admob clicked");
        // Opening and clicking both stamp the same key, so the later of the two events sets the
        // time.
        activity.markAdClickTime(BaseActivity.ADMOB);
        super.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        Utils.Log("Admob opened");
        activity.markAdClickTime(BaseActivity.ADMOB);
        super.onAdOpened();
    }
}
