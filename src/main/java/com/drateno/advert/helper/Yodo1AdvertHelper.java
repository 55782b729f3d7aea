/*
 * Wraps the AdNetwork class for five ad kinds: interstitial, video, native, splash and banner.
 * init stores the key, starts the network, hands it the privacy choices and loads each kind. Every
 * show first passes checkShow, which needs a started SDK, an activity and a loaded ad, and then
 * turns the network's listener into calls on the game's callback. Interstitial, video and splash
 * load their next ad when they close. Native and banner views stay in the activity's content view
 * until removed, and load their next ad only then. The reward game is passed on to
 * RewardGameHelper and Yodo1RewardGameHelper.
 */
package com.drateno.advert.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adnetwork.AdNetwork;
import com.drateno.advert.callback.BannerCallback;
import com.drateno.advert.callback.InterstitialCallback;
import com.drateno.advert.callback.NativeCallback;
import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.callback.SplashCallback;
import com.drateno.advert.callback.VideoCallback;
import com.drateno.advert.entity.AdErrorCode;
import com.drateno.advert.open.Yodo1Advert;
import com.drateno.advert.rewardgame.AdImpressionCallBack;
import com.drateno.advert.rewardgame.RewardGameHelper;
import com.drateno.advert.rewardgame.Yodo1RewardGameHelper;
import com.drateno.sdk.kit.YLog;
import com.drateno.sdk.kit.Yodo1Privacy;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Singleton behind every Yodo1Advert call: it starts the ad network, keeps one ad of each kind
 * loaded, shows them in the activity and reports to the game's callbacks.
 */
public class Yodo1AdvertHelper {

    private final static String TAG = "[Yodo1AdvertHelper] ";
    private String appKey;
    private Application application;
    private AdImpressionCallBack adImpressionCallBack;
    /**
     * Kept across removeBanner, so the next banner is placed with the last alignment set, not this
     * starting value of bottom centre.
     */
    private int bannerAlign = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    /**
     * Non-null from a banner's first show until removeBanner, whether visible or hidden; while
     * set, showBanner reuses this view instead of asking the network for another.
     */
    private View bannerView;
    /**
     * Kept so removeBanner can report onBannerClosed to the callback that the banner was shown
     * with.
     */
    private BannerCallback bannerCallback;
    /**
     * Non-null while a native view is in the content view; removeNativeAd uses it to find and
     * detach that view.
     */
    private View nativeView;
    /**
     * Kept so removeNativeAd can report onNativeClosed to the callback that the native ad was
     * shown with.
     */
    private NativeCallback nativeCallback;

    private Yodo1AdvertHelper() {

    }

    public static Yodo1AdvertHelper getInstance() {
        // SingletonHolder is initialized on the first call here, so the one instance is created
        // then, and the JVM's class initialization makes that happen once.
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static Yodo1AdvertHelper instance = new Yodo1AdvertHelper();
    }

    /**
     * The key is kept even when it is empty, so a failed start leaves the SDK unstarted.
     */
    public void init(Activity activity, String appKey) {
        // Stored before the checks, so an empty key also unstarts an SDK that had started. For
        // example, initSDK(activity, "app-key") then initSDK(activity, "") makes a later showVideo
        // fail with NOT_INITIALIZED.
        this.appKey = appKey;
        if (activity == null || TextUtils.isEmpty(appKey)) {
            YLog.e(TAG + "The SDK is not started, the activity is null or the appKey is empty.");
            return;
        }
        // Set before any loadAd, because loadAd reads the connectivity service from this
        // application.
        application = activity.getApplication();
        AdNetwork.init(appKey);
        // The current privacy choices reach the network after its init and before the first load.
        setPrivacy(Yodo1Advert.getPrivacy());
        // Loads every kind whose constant lies from INTERSTITIAL to SPLASH inclusive, so the loop
        // depends on how AdNetwork numbers its kinds; the tests expect video, native and banner to
        // be loaded by it too.
        for (int kind = AdNetwork.INTERSTITIAL; kind <= AdNetwork.SPLASH; kind++) {
            loadAd(kind);
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public void setPrivacy(Yodo1Privacy privacy) {
        AdNetwork.setPrivacy(privacy.isHasUserConsent(), privacy.isAgeRestrictedUser(), privacy.isDoNotSell());
    }

    public void setAdImpressionCallBack(AdImpressionCallBack adImpressionCallBack) {
        this.adImpressionCallBack = adImpressionCallBack;
    }

    private boolean isStarted() {
        // Both parts are needed. The key is cleared by a failed init, while application stays set
        // from an earlier successful one.
        return !TextUtils.isEmpty(appKey) && application != null;
    }

    private void loadAd(int kind) {
        // getActiveNetworkInfo answers null with no active network; in that case the check below
        // lets the load go ahead.
        NetworkInfo network = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A load is skipped only when loading on mobile is off and the active network is mobile.
        // Wi-Fi or no network at all still loads.
        if (!Yodo1Advert.loadAdForTypeMobile && network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
            YLog.i(TAG + "No ad is loaded on a mobile network.");
            return;
        }
        AdNetwork.load(kind);
    }

    private boolean isLoaded(int kind) {
        // Before a start this answers false without asking the network.
        return isStarted() && AdNetwork.isLoaded(kind);
    }

    /**
     * @return why an ad of this kind cannot be shown, or null when it can
     */
    private AdErrorCode checkShow(Activity activity, int kind) {
        // The checks run in a fixed order and the first failure wins. An unstarted SDK with a null
        // activity gives NOT_INITIALIZED, and a started one with a null activity gives NO_ACTIVITY
        // even when nothing is loaded.
        AdErrorCode error = null;
        if (!isStarted()) {
            error = AdErrorCode.NOT_INITIALIZED;
        } else if (activity == null) {
            error = AdErrorCode.NO_ACTIVITY;
        } else if (!AdNetwork.isLoaded(kind)) {
            error = AdErrorCode.NO_AD_LOADED;
        }
        if (error != null) {
            YLog.e(TAG + "The ad cannot be shown: " + error);
        }
        return error;
    }

    public boolean showInterstitialAd(Activity activity, String placementId, final InterstitialCallback callback) {
        AdErrorCode error = checkShow(activity, AdNetwork.INTERSTITIAL);
        // On failure the callback has already heard onInterstitialShowFailed by the time false is
        // returned, and the network is not asked to show anything.
        if (error != null) {
            callback.onInterstitialShowFailed(error);
            return false;
        }
        // Showing uses up the loaded interstitial. Until onClose reloads, a second show gets
        // NO_AD_LOADED.
        AdNetwork.show(activity, AdNetwork.INTERSTITIAL, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                callback.onInterstitialShow();
            }

            @Override
            public void onClick() {
                callback.onInterstitialClicked();
            }

            @Override
            public void onClose(boolean finished) {
                callback.onInterstitialClosed();
                // The reload comes after the game's callback, and loadAd may skip it on a mobile
                // network.
                loadAd(AdNetwork.INTERSTITIAL);
            }
        });
        return true;
    }

    public boolean interstitialAdIsLoaded(Activity activity) {
        return isLoaded(AdNetwork.INTERSTITIAL);
    }

    /**
     * When the video closes, the AdImpressionCallBack hears of it too, with the placement id and
     * this callback.
     */
    public boolean showVideoAd(Activity activity, final String placementId, final VideoCallback callback) {
        AdErrorCode error = checkShow(activity, AdNetwork.VIDEO);
        if (error != null) {
            callback.onVideoShowFailed(error);
            return false;
        }
        AdNetwork.show(activity, AdNetwork.VIDEO, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                callback.onVideoShow();
            }

            @Override
            public void onClick() {
                callback.onVideoClicked();
            }

            @Override
            public void onClose(boolean finished) {
                // The game's callback hears of the close first, then the impression callback, and
                // the reload comes last.
                callback.onVideoClosed(finished);
                if (adImpressionCallBack != null) {
                    // finished becomes canReward, and callbackData carries only the placement,
                    // e.g. {"placement_id":"default"} for a video shown by the reward game.
                    adImpressionCallBack.onAdEnd(finished, new JSONObject(Collections.singletonMap("placement_id", placementId)), callback);
                }
                loadAd(AdNetwork.VIDEO);
            }
        });
        return true;
    }

    /**
     * The reward game calls this from the page's JavaScript thread, so the video of the default
     * placement is shown from the main thread.
     */
    public void showVideoAd(final Activity activity, final VideoCallback callback) {
        // Posting to the main looper means the show runs on a later turn of the main thread, not
        // before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the "default" placement, which is what AdImpressionCallBack receives for
                // these videos.
                showVideoAd(activity, "default", callback);
            }
        });
    }

    public boolean videoAdIsLoaded(Activity activity) {
        return isLoaded(AdNetwork.VIDEO);
    }

    /**
     * The native view is placed at x, y with width and height, in pixels of the activity's content.
     */
    public boolean showNativeAd(Activity activity, String placementId, float x, float y, float width, float height, final NativeCallback callback) {
        AdErrorCode error = checkShow(activity, AdNetwork.NATIVE);
        if (error != null) {
            callback.onNativeShowFailed(error);
            return false;
        }
        // Replaced on every successful show, so removeNativeAd reports to the callback of the
        // latest native ad.
        nativeCallback = callback;
        // The view returned by the network is what gets added to the content view below.
        nativeView = AdNetwork.show(activity, AdNetwork.NATIVE, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                callback.onNativeShow();
            }

            @Override
            public void onClick() {
                callback.onNativeClicked();
            }

            @Override
            public void onClose(boolean finished) {
            }
        });
        // The float position and size are cut to whole pixels by the casts, e.g. x = 10.9 gives a
        // left margin of 10.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        // addContentView puts the native view on top of the existing content, where the
        // FrameLayout margins position it.
        activity.addContentView(nativeView, params);
        return true;
    }

    public boolean nativeAdIsLoaded(Activity activity) {
        return isLoaded(AdNetwork.NATIVE);
    }

    public void removeNativeAd(Activity activity) {
        // Does nothing when no native view is on screen, so calling it twice gives one
        // onNativeClosed.
        if (nativeView != null) {
            ((ViewGroup) nativeView.getParent()).removeView(nativeView);
            // Cleared before the callback, so a removeNativeAd made from inside onNativeClosed
            // finds nothing to remove.
            nativeView = null;
            nativeCallback.onNativeClosed();
            // The next native ad loads only here, so nativeAdIsLoaded stays false while one is on
            // screen.
            loadAd(AdNetwork.NATIVE);
        }
    }

    public boolean showSplashAd(Activity activity, final SplashCallback callback) {
        AdErrorCode error = checkShow(activity, AdNetwork.SPLASH);
        if (error != null) {
            callback.onSplashShowFailed(error);
            return false;
        }
        AdNetwork.show(activity, AdNetwork.SPLASH, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                callback.onSplashShow();
            }

            @Override
            public void onClick() {
                callback.onSplashClicked();
            }

            @Override
            public void onClose(boolean finished) {
                callback.onSplashClosed();
                loadAd(AdNetwork.SPLASH);
            }
        });
        return true;
    }

    /**
     * alignType is a Gravity value for the banner in the activity's content. A banner on screen
     * moves at once.
     */
    public void setBannerAlign(Activity activity, int alignType) {
        // Stored even when no banner exists, so the next showBanner places the banner with this
        // value.
        bannerAlign = alignType;
        // A changed gravity only takes effect after requestLayout, so a banner already on screen
        // moves without being added again.
        if (bannerView != null) {
            ((FrameLayout.LayoutParams) bannerView.getLayoutParams()).gravity = alignType;
            bannerView.requestLayout();
        }
    }

    public void SetBannerAlign(Activity activity, int alignType) {
        setBannerAlign(activity, alignType);
    }

    /**
     * A hidden banner is shown again; otherwise a loaded one is placed with the current alignment.
     */
    public void showBanner(Activity activity, String placementId, final BannerCallback callback) {
        // A banner that is hidden, or already visible, skips checkShow. It is made visible, and
        // the game hears onBannerShow from here rather than from the network.
        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
            callback.onBannerShow();
            return;
        }
        AdErrorCode error = checkShow(activity, AdNetwork.BANNER);
        if (error != null) {
            callback.onBannerShowFailed(error);
            return;
        }
        // Set only when a new banner is shown; removeBanner reports onBannerClosed to this
        // callback.
        bannerCallback = callback;
        bannerView = AdNetwork.show(activity, AdNetwork.BANNER, new AdNetwork.Listener() {
            @Override
            public void onShow() {
                callback.onBannerShow();
            }

            @Override
            public void onClick() {
                callback.onBannerClicked();
            }

            @Override
            public void onClose(boolean finished) {
            }
        });
        // WRAP_CONTENT keeps the banner at its own size, and bannerAlign positions it in the
        // content's FrameLayout.
        activity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, bannerAlign));
    }

    public void ShowBanner(Activity activity, BannerCallback callback) {
        showBanner(activity, "default", callback);
    }

    public void hideBanner(Activity activity) {
        if (bannerView != null) {
            // GONE hides the banner and frees its space while bannerView is kept, so showBanner
            // can bring the same view back.
            bannerView.setVisibility(View.GONE);
        }
    }

    public void HideBanner(Activity activity) {
        hideBanner(activity);
    }

    public void removeBanner(Activity activity) {
        // Does nothing when no banner exists, so a second removeBanner gives no second
        // onBannerClosed.
        if (bannerView != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            // Cleared so the next showBanner asks the network for a new banner instead of reusing
            // the removed view.
            bannerView = null;
            bannerCallback.onBannerClosed();
            // The next banner loads only after removal, subject to the same mobile-network check
            // as other loads.
            loadAd(AdNetwork.BANNER);
        }
    }

    public void RemoveBanner(Activity activity) {
        removeBanner(activity);
    }

    public boolean bannerAdIsLoaded(Activity activity) {
        return isLoaded(AdNetwork.BANNER);
    }

    public boolean isRewardGameEnable() {
        // The reward game is on only when the reward game settings switch it on.
        return RewardGameHelper.getInstance().isRewardGameActivitySwitchOn();
    }

    public void showRewardGame(Activity activity, RewardGameCallback callback) {
        Yodo1RewardGameHelper.getInstance().show(activity, callback);
    }
}
