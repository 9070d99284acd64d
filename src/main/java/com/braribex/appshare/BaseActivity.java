/*
 * Base activity that gives subclasses banner ads, interstitial ads, alert dialogs and a progress
 * dialog. All ad bookkeeping lives in the "app_save" preferences opened in onCreate, so any method
 * that touches mSP needs onCreate to have run first. A subclass calls setAdHolder to place an
 * in-house placeholder and, if the cooldown and daily count allow, an AdMob banner; AdMob failures
 * start the MoPub equivalents. Interstitials are loaded under a per-day limit by
 * loadInterstitialBase and shown by showInterstitialBase, which records each showing. mPaused
 * keeps dialogs from being shown while the activity is paused.
 */
package com.braribex.appshare;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {

    /**
     * Latest AdMob banner; it is replaced on every loadAdmob call, and while it is non-null a
     * configuration change rebuilds the banner.
     */
    AdView mAdmobAdView;
    MoPubView mMoPubView;
    /**
     * Set to true by markAdTime after an interstitial is shown and never set back to false in this
     * class.
     */
    public boolean mAdShown = false;
    /**
     * Holds the per-network click times and day counters as well as the interstitial limit keys.
     */
    SharedPreferences mSP;


    /**
     * Network names also serve as key prefixes, e.g. "admob_lastClick" or "fb_adcount".
     */
    public static final String MOPUB = "mopub";
    public static final String ADMOB = "admob";
    public static final String FB = "fb";
    ProgressDialog mProgressDialog;

    int mMopubAdType = 0;
    boolean mCancelable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSP = getSharedPreferences("app_save", MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every child of the holder is removed, then loadAdmob builds a new view whose adaptive
        // size is taken from the new screen width.
        if (mAdmobAdView != null) {
            mAdHolder.removeAllViews();
            loadAdmob();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fields are assigned directly by showError after construction and are not stored in the
     * fragment arguments, so only the instance built by showError carries them.
     */
    public static class ErrorDialog extends DialogFragment {

        String mMessage;
        String mPosText;
        WeakReference<BaseActivity> mActivity;
        DialogInterface.OnClickListener mClickListener = null;
        String mTitle;
        String mNegText;
        DialogInterface.OnClickListener mNegClickListener = null;
        boolean mCancelable = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // mActivity is unset when the system rebuilds the dialog after a recreation.
            BaseActivity activity = mActivity == null ? null : mActivity.get();
            if (activity != null) {


                // A null or empty label falls back to the platform OK string.
                if (TextUtils.isEmpty(mPosText))
                    mPosText = getString(android.R.string.ok);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(mMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(mPosText, mClickListener)
                        .setCancelable(mCancelable);

                // The title and the negative button are added only when their text is non-empty,
                // so the second button needs NegText.
                if (!TextUtils.isEmpty(mTitle))
                    builder.setTitle(mTitle);

                if (!TextUtils.isEmpty(mNegText))
                    builder.setNegativeButton(mNegText, mNegClickListener);
                return builder.create();
            }


            // With no activity available, the default DialogFragment dialog is returned.
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Single-button, cancelable form with the OK label and no title.
     */
    public void showError(String Message, DialogInterface.OnClickListener clickListener) {
        showError(Message, clickListener, true);
    }

    public void showError(String Message, DialogInterface.OnClickListener clickListener, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.mMessage = Message;
        dialog.mActivity = new WeakReference<>(this);
        dialog.mClickListener = clickListener;
        dialog.mCancelable = cancelable;
        // While paused, the dialog is neither shown nor queued, so an error raised in the
        // background is dropped.
        if (!mPaused)
            dialog.show(getFragmentManager(), "");
    }

    /**
     * This form leaves mCancelable at its default of true.
     */
    public void showError(String Message, String PosText, DialogInterface.OnClickListener clickListener) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.mMessage = Message;
        dialog.mPosText = PosText;
        dialog.mActivity = new WeakReference<>(this);
        dialog.mClickListener = clickListener;
        if (!mPaused)
            dialog.show(getFragmentManager(), "");

    }

    public void showError(String Title, String Message, String PosText, DialogInterface.OnClickListener clickListener, String NegText, DialogInterface.OnClickListener negListener) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.mMessage = Message;
        dialog.mTitle = Title;
        dialog.mActivity = new WeakReference<>(this);
        dialog.mClickListener = clickListener;
        dialog.mPosText = PosText;
        dialog.mNegText = NegText;
        dialog.mNegClickListener = negListener;
        if (!mPaused)
            dialog.show(getFragmentManager(), "");

    }

    public void showError(String Title, String Message, String PosText, DialogInterface.OnClickListener clickListener, String NegText, DialogInterface.OnClickListener negListener, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.mMessage = Message;
        dialog.mTitle = Title;
        dialog.mActivity = new WeakReference<>(this);
        dialog.mClickListener = clickListener;
        dialog.mPosText = PosText;
        dialog.mNegText = NegText;
        dialog.mNegClickListener = negListener;
        dialog.mCancelable = cancelable;
        if (!mPaused)
            dialog.show(getFragmentManager(), "");
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        if (mAdmobAdView != null)
            mAdmobAdView.destroy();
        if (mMoPubView != null) {
            mMoPubView.destroy();
        }
        super.onDestroy();
    }

    public boolean mPaused = false;

    @Override
    protected void onPause() {
        // Set before the ad views pause, so any showError call from here on is skipped.
        mPaused = true;
        if (mAdmobAdView != null)
            mAdmobAdView.pause();
        if (mMoPubView != null) {
            mMoPubView.pauseAutoRefresh();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Marks the activity paused when state is saved, so showError does not start a fragment
        // transaction after that point.
        mPaused = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        if (mMoPubView != null) {
            mMoPubView.resumeAutoRefresh();
        }
        // Clears the flag so dialogs can be shown again.
        mPaused = false;
        if (mAdmobAdView != null)
            mAdmobAdView.resume();
        findViewById(R.id.dummy_ad);
        super.onResume();
    }

    public void showProgress(String Message) {
        showProgress(Message, false);
    }

    /**
     * A single ProgressDialog is created on first use and reused; each call only updates its
     * cancelability and message before showing it.
     */
    public void showProgress(String Message, boolean cancelable) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(Message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    private ViewGroup mAdHolder;

    /**
     * The placeholder is added first and the banner request is made after it, so the AdMob view is
     * appended behind the placeholder in the same holder. A null holder skips both steps.
     */
    public void setAdHolder(ViewGroup adHolder) {
        mAdHolder = adHolder;
        if (mAdHolder != null) {
            mAdHolder.addView(loadDummyAd());
            loadBannerAd();
        }
    }

    /**
     * Only AdMob is gated here; a MoPub banner is loaded only from the AdMob failure callback.
     */
    void loadBannerAd() {
        if (canLoadBanner(ADMOB))
            loadAdmob();
    }

    /**
     * A banner is allowed when more than the cooldown has passed since the network's last click
     * and fewer than 10 ads were counted today. With no click stored, lastClick is 0, so diff is
     * the full epoch time and passes. Example: a click 5 minutes ago gives diff 300000 ms, below
     * the 600000 ms cooldown, so the result is false.
     */
    boolean canLoadBanner(String Network) {
        long lastClick = getAdClickTime(Network);
        int count = getAdShowCount(Network);
        final long nowM = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        try {
            // The formatting is used only for the log; any exception is caught and does not change
            // the result.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:s dd:MM:yy");
            Utils.Log("current time... " + dateFormat.format(now.getTime()));
            now.setTimeInMillis(lastClick);
            Utils.Log(Network + " ad clicked on... " + dateFormat.format(now.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        long diff = nowM - lastClick;
        long cooldown = 10 * DateUtils.MINUTE_IN_MILLIS;
        boolean canLoad = false;
        // FB uses a 120-minute cooldown instead of 10 minutes; the count limit of 10 is the same
        // in both branches.
        if (FB.equals(Network)) {
            cooldown = 120 * DateUtils.MINUTE_IN_MILLIS;
            canLoad = diff > cooldown && count < 10;
        } else
            canLoad = diff > cooldown && count < 10;
        Utils.Log("Network : " + Network + " CanLoad : " + canLoad + " count : " + count);

        return canLoad;
    }

    void markAdClickTime(String Network) {
        // commit writes synchronously, so the time is stored before the next read.
        mSP.edit().putLong(Network + "_lastClick", System.currentTimeMillis()).commit();
    }

    long getAdClickTime(String Network) {
        return mSP.getLong(Network + "_lastClick", 0);
    }

    /**
     * A day-scoped counter under <network>_day and <network>_adcount. If the stored day differs
     * from today's DAY_OF_YEAR, the count restarts at 1; otherwise it is read and increased.
     * Example: stored day 40 with count 4 gives 5 on day 40 and 1 on day 41.
     */
    final int incrementAdCount(String Network) {
        int lastDay = mSP.getInt(Network + "_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 1;
        if (currentDay != lastDay) {
            mSP.edit().putInt(Network + "_day", currentDay).commit();
            adCount = 1;
            mSP.edit().putInt(Network + "_adcount", adCount).commit();
        } else {
            adCount = mSP.getInt(Network + "_adcount", 0);
            adCount++;
            mSP.edit().putInt(Network + "_adcount", adCount).commit();
        }
        return adCount;
    }

    /**
     * Reads the same counter, but on a new day it also writes today and a count of 0, so a plain
     * read can reset the stored value.
     */
    public int getAdShowCount(String Network) {
        int lastDay = mSP.getInt(Network + "_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 0;
        if (currentDay != lastDay) {
            mSP.edit().putInt(Network + "_day", currentDay).commit();
            adCount = 0;
            mSP.edit().putInt(Network + "_adcount", adCount).commit();
        } else {
            adCount = mSP.getInt(Network + "_adcount", 0);
        }
        return adCount;
    }

    /**
     * Same reset-on-new-day logic, but under the unprefixed keys "day" and "adcount", which are
     * separate from the "admob_" keys used by incrementAdCount.
     */
    public int getAdmobShowCount() {
        int lastDay = mSP.getInt("day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 0;
        if (currentDay != lastDay) {
            mSP.edit().putInt("day", currentDay).commit();
            adCount = 0;
            mSP.edit().putInt("adcount", adCount).commit();
        } else {
            adCount = mSP.getInt("adcount", 0);
        }
        return adCount;
    }

    /**
     * Increment counterpart of getAdmobShowCount on the unprefixed keys.
     */
    private int incrementAdmobCount() {
        int lastDay = mSP.getInt("day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 1;
        if (currentDay != lastDay) {
            mSP.edit().putInt("day", currentDay).commit();
            adCount = 1;
            mSP.edit().putInt("adcount", adCount).commit();
        } else {
            adCount = mSP.getInt("adcount", 0);
            adCount++;
            mSP.edit().putInt("adcount", adCount).commit();
        }
        return adCount;
    }

    /**
     * Uses the keys fb_day and fb_adcount, the same ones getAdShowCount(FB) builds from the FB
     * prefix.
     */
    public int getFBShowCount() {
        int lastDay = mSP.getInt("fb_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 0;
        if (currentDay != lastDay) {
            mSP.edit().putInt("fb_day", currentDay).commit();
            adCount = 0;
            mSP.edit().putInt("fb_adcount", adCount).commit();
        } else {
            adCount = mSP.getInt("fb_adcount", 0);
        }
        return adCount;
    }

    private int incrementFBCount() {
        int lastDay = mSP.getInt("fb_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int adCount = 1;
        if (currentDay != lastDay) {
            mSP.edit().putInt("fb_day", currentDay).commit();
            adCount = 1;
            mSP.edit().putInt("fb_adcount", adCount).commit();
        } else {
            adCount = mSP.getInt("fb_adcount", 0);
            adCount++;
            mSP.edit().putInt("fb_adcount", adCount).commit();
        }
        return adCount;
    }


    /**
     * Needs mAdHolder to be set. Builds an adaptive AdView with AdmobBannerListener attached,
     * appends it to the holder and starts the request.
     */
    void loadAdmob() {
        mAdmobAdView = new AdView(this);
        mAdmobAdView.setAdSize(getAdSize());
        mAdmobAdView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        mAdmobAdView.setAdListener(new AdmobBannerListener(this));
        mAdHolder.addView(mAdmobAdView);
        mAdmobAdView.loadAd(new AdRequest.Builder().build());
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }

    /**
     * Also needs mAdHolder; the MoPub view is appended next to whatever the holder already
     * contains.
     */
    void loadMopubBanner() {
        Utils.Log("loadMopubBanner");
        mMoPubView = new MoPubView(this);
        mMoPubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
        mMoPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {

            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Utils.Log("mopub banner failed : " + errorCode.toString() + " int code : " + errorCode.getIntCode());
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                // The click is recorded under the ADMOB key, so a MoPub banner click starts the
                // same cooldown that canLoadBanner checks for AdMob.
                markAdClickTime(ADMOB);
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }
        });
        mAdHolder.addView(mMoPubView);
        mMoPubView.loadAd();
    }


    private MoPubInterstitial mMoPubInter;
    /**
     * Cleared only in onInterstitialFailed, so once a load has not failed, later calls return
     * early.
     */
    boolean mMopubLoadInProgress = false;

    /**
     * Called from AdmobInterstitialListener when the AdMob interstitial fails to load.
     */
    final void loadMoPubInterstitial() {
        Utils.Log("loadMoPubInterstitial Load in progress : " + mMopubLoadInProgress);
        if (mMopubLoadInProgress)
            return;
        mMoPubInter = new MoPubInterstitial(this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");
        mMopubLoadInProgress = true;
        mMoPubInter.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                mMopubLoadInProgress = false;
                Utils.Log("mopub interstitial failed " + errorCode.toString() + " - " + errorCode.getIntCode());
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }
        });
        mMoPubInter.load();
    }


    /**
     * Opens a store listing with ACTION_VIEW; if no app can handle it, the exception is caught and
     * only printed.
     */
    private void openInHouseAd() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    View mInHouseAd;

    private View loadDummyAd() {
        // Inflated with no parent so that setAdHolder can add it; a tap opens the store listing.
        mInHouseAd = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);
        mInHouseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInHouseAd();
            }
        });
        return mInHouseAd;
    }

    private InterstitialAd mAdmobInter;

    public void showBanner() {
        if (mAdHolder != null)
            mAdHolder.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        // INVISIBLE keeps the holder's space in the layout, unlike GONE.
        if (mAdHolder != null)
            mAdHolder.setVisibility(View.INVISIBLE);
    }

    /**
     * Prefers a loaded AdMob interstitial, then a ready MoPub one, and records either showing with
     * markAdTime. Returns false when neither is available.
     */
    public boolean showInterstitialBase() {
        boolean showing = false;
        if (mAdmobInter != null && mAdmobInter.isLoaded()) {
            mAdmobInter.show();
            showing = true;
            markAdTime();

        } else if (mMoPubInter != null && mMoPubInter.isReady()) {
            mMoPubInter.show();
            showing = true;
            markAdTime();
        }
        Utils.Log("showInterstitialBase - Showing : " + showing);
        return showing;
    }

    void loadAdmobInterstitialBase() {
        mAdmobInter = new InterstitialAd(this);
        mAdmobInter.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        mAdmobInter.setAdListener(new AdmobInterstitialListener(this));
        mAdmobInter.loadAd(new AdRequest.Builder().build());
    }

    /**
     * When nothing is stored, last_ad_shown defaults to now, so the day matches and ad_count 0 <
     * max 1 allows a load. After one showing today, 1 < 1 fails until the day changes.
     */
    public void loadInterstitialBase() {
        int adCount = mSP.getInt("ad_count", 0);
        int maxAds = mSP.getInt("max", 1);
        long lastAdShown = mSP.getLong("last_ad_shown", System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastAdShown);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        boolean canLoadAd;

        // The daily limit only applies when the last ad was shown today
        if (day != today) {
            canLoadAd = true;
        } else {
            canLoadAd = adCount < maxAds;
        }
        if (canLoadAd)
            loadAdmobInterstitialBase();
        else
            Utils.Log("Not loading interstitial. Limit reached");
    }

    /**
     * On a new day, ad_count restarts at 1; on the same day it is increased by one. In both cases
     * now is stored as last_ad_shown. Example: a count of 3 from yesterday becomes 1, and a count
     * of 2 from today becomes 3.
     */
    public void markAdTime() {
        long lastAdShown = mSP.getLong("last_ad_shown", System.currentTimeMillis());
        int adCount = mSP.getInt("ad_count", 0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastAdShown);
        int day = cal.get(Calendar.DAY_OF_YEAR);

        if (day != today) {
            mSP.edit().putInt("ad_count", 1).commit();
        } else {
            mSP.edit().putInt("ad_count", adCount + 1).commit();
        }
        mSP.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit();
        mAdShown = true;
    }

}
