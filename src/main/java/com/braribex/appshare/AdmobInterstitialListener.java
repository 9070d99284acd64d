/*
 * Handles AdMob interstitial events for a BaseActivity. A failure hands over to the MoPub
 * interstitial. A click and an open each add one to the daily "admob" counter through
 * incrementAdCount. canLoadBanner reads that same counter, so interstitial activity also counts
 * toward the banner's limit of 10.
 */
package com.braribex.appshare;

import com.google.android.gms.ads.AdListener;

class AdmobInterstitialListener extends AdListener {
    final BaseActivity activity;

    AdmobInterstitialListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Fall back to the MoPub interstitial when an ad request fails.
        Utils.Log("admob Inter failed " );
        activity.loadMoPubInterstitial();
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClicked() {
        // A single ad that is both opened and clicked adds two to the count.
        activity.incrementAdCount(BaseActivity.ADMOB);
        super.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        activity.incrementAdCount(BaseActivity.ADMOB);
        super.onAdOpened();
    }
}
