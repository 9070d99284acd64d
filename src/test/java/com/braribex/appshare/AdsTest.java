/*
 * Tests the ad behaviour that MainActivity takes from BaseActivity: which views fill the ad
 * holder, how a configuration change rebuilds the banner, how a failed AdMob ad falls back to
 * MoPub, and the daily counts and click time that stop ads. Each test launches several activities,
 * and later launches read the counts and times stored by earlier ones, so the order of steps
 * inside a test matters.
 */
package com.braribex.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * setup runs create, start and resume, so the ad holder is filled before the test reads it.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ViewGroup holder(MainActivity activity) {
        return activity.findViewById(R.id.ad_holder);
    }

    @Test
    public void bannerFollowsTheClickCooldownFallsBackToMoPubAndIsRebuiltOnATurn() {
        MainActivity activity = launch();
        ViewGroup holder = holder(activity);
        // A first launch holds two children, the in-house placeholder first and the AdMob banner
        // second.
        assertEquals(2, holder.getChildCount());
        assertEquals(R.id.dummy_ad, holder.getChildAt(0).getId());
        View banner = holder.getChildAt(1);
        assertTrue(banner instanceof AdView);

        // After a configuration change only a new banner remains, not the same view as before and
        // with no placeholder.
        activity.onConfigurationChanged(new Configuration());
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof AdView);
        assertNotSame(banner, holder.getChildAt(0));

        // Error code 3 is passed to the listener, and the holder's last child becomes a MoPub
        // view.
        new AdmobBannerListener(activity).onAdFailedToLoad(3);
        assertTrue(holder.getChildAt(holder.getChildCount() - 1) instanceof MoPubView);

        // Clicking the banner stores a click time, after which a fresh launch shows one child
        // instead of two.
        holder.getChildAt(0).performClick();
        assertTrue(activity.getAdClickTime(BaseActivity.ADMOB) > 0);
        assertEquals(1, holder(launch()).getChildCount());
    }

    @Test
    public void tenAdsCountedTodayStopTheBanner() {
        MainActivity activity = launch();
        // Nine counts still let a new launch show both views; the tenth leaves one.
        for (int i = 0; i < 9; i++)
            activity.incrementAdCount(BaseActivity.ADMOB);
        assertEquals(2, holder(launch()).getChildCount());
        activity.incrementAdCount(BaseActivity.ADMOB);
        assertEquals(1, holder(launch()).getChildCount());
    }

    @Test
    public void interstitialsAreCountedAndLimitedToOneADay() {
        MainActivity activity = launch();
        // The first interstitial is shown and counted both in "ad_count" and in the AdMob show
        // count.
        assertTrue(activity.showInterstitialBase());
        assertEquals(1, activity.mSP.getInt("ad_count", 0));
        assertEquals(1, activity.getAdShowCount(BaseActivity.ADMOB));

        // With no AdMob interstitial ready, a failed one falls back to MoPub's.
        assertFalse(activity.showInterstitialBase());
        new AdmobInterstitialListener(activity).onAdFailedToLoad(3);
        assertTrue(activity.showInterstitialBase());
        assertEquals(2, activity.mSP.getInt("ad_count", 0));

        // A fresh launch on the same day refuses another interstitial.
        assertFalse(launch().showInterstitialBase());
    }

    @Test
    public void theInHousePlaceholderOpensItsStoreLink() {
        MainActivity activity = launch();
        activity.findViewById(R.id.dummy_ad).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The placeholder's click starts a view intent on the store page of a fixed package.
        assertEquals("https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer", intent.getDataString());
    }
}
