// Stand-in for the MoPub SDK, which no registry reachable here serves (see README). With no ad
// network to ask, every load succeeds, and the ad is ready until it is shown.
package com.mopub.mobileads;

import android.app.Activity;

public final class MoPubInterstitial {
    private InterstitialAdListener mListener;
    private boolean mReady = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mReady = true;
        if (mListener != null)
            mListener.onInterstitialLoaded(this);
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        if (!mReady)
            return;
        mReady = false;
        if (mListener != null)
            mListener.onInterstitialShown(this);
    }
}
