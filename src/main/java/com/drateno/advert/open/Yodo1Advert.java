package com.drateno.advert.open;

import android.app.Activity;

import com.drateno.advert.callback.BannerCallback;
import com.drateno.advert.callback.InterstitialCallback;
import com.drateno.advert.callback.NativeCallback;
import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.callback.SplashCallback;
import com.drateno.advert.callback.VideoCallback;
import com.drateno.advert.helper.Yodo1AdvertHelper;
import com.drateno.sdk.kit.YLog;
import com.drateno.sdk.kit.Yodo1Privacy;

/**
 * Static entry point. Every call forwards to the single Yodo1AdvertHelper instance, so settings
 * made here apply to every activity.
 */
public class Yodo1Advert {

    private final static String TAG = "[Yodo1Advert] ";
    /**
     * Public and mutable. It starts as true and only the deprecated setter below changes it.
     */
    public static boolean loadAdForTypeMobile = true;
    /**
     * One privacy object is shared by the three setters. Each setter changes one flag and then
     * hands the whole object to the helper, so earlier choices are sent again with every later
     * call.
     */
    private static Yodo1Privacy privacy = new Yodo1Privacy();
    private static Yodo1AdvertHelper helper = Yodo1AdvertHelper.getInstance();

    // GDPR、CCPA、COPPA

    /**
     * 获取 Privacy
     * Get Privacy
     */
    public static Yodo1Privacy getPrivacy() {
        return privacy;
    }

    public static void initSDK(Activity activity, String appKey) {
        helper.init(activity, appKey);
    }

    /**
     * This only switches logging on. Passing false leaves the current setting as it was.
     */
    public static void setOnLog(boolean onLog) {
        if (onLog) {
            YLog.d(TAG + "The Log has been enabled.");
            YLog.setOnLog(true);
        }
    }

    /**
     * 该方法用于接收用户的选择，告诉Yodo1此用户是否同意广告跟踪。
     * This method is used to receive the user's choice and tell Drateno whether the user agrees to the ad tracking.
     *
     * @param hasUserConsent 用户是否同意广告跟踪 <br> Whether the user agrees to the ad tracking
     */
    public static void setUserConsent(boolean hasUserConsent) {
        YLog.i(TAG + "The user has consented: " + hasUserConsent);
        privacy.setHasUserConsent(hasUserConsent);
        helper.setPrivacy(privacy);
    }

    /**
     * 该方法由应用程序开发人员用于告知Yodo1，您是数字服务提供者，应按照 COPPA 的要求对待您网站的消费者。您可能指示Yodo1不提供遵守 COPPA 要求所必需的数据。
     * This method is used by application developers to let Yodo know that you are a digital service provider and should treat consumers of your website in accordance with the requirements of COPPA. You may instruct Drateno not to provide the data necessary to comply with COPPA requirements.
     *
     * @param isAgeRestrictedUser true=我们不会向Yodo1提供跟踪或对个人身份信息进行交易 <br> We will not provide tracking or transaction information to Drateno
     */
    public static void setTagForUnderAgeOfConsent(boolean isAgeRestrictedUser) {
        YLog.i(TAG + "The user is a child: " + isAgeRestrictedUser);
        privacy.setAgeRestrictedUser(isAgeRestrictedUser);
        helper.setPrivacy(privacy);
    }

    /**
     * 如果您想选择退出向Yodo1出售数据，此方法用于从您的用户的设备收集或传输的个人信息。收集用于广告跟踪的个人信息并与Yodo1共享是有限制的。
     * If you want to opt out of selling data to Drateno, this method is used to collect or transmit personal information from your user's device.
     *
     * @param isDoNotSell true = 无权从用户设备收集和传输，或者与Yodo1共享用于广告跟踪的信息
     *                    true = no permission to collect and transfer from the user's device, or share information with Drateno for ad tracking
     */
    public static void setDoNotSell(boolean isDoNotSell) {
        YLog.i(TAG + "The user has opted out of the sale of their personal information: " + isDoNotSell);
        privacy.setDoNotSell(isDoNotSell);
        helper.setPrivacy(privacy);
    }

    @Deprecated //废弃API不建议使用 Deprecate the API is not recommended
    public static void setLoadAdForMobile(boolean bLoad) {
        loadAdForTypeMobile = bLoad;
        YLog.i(TAG + "The ad is loaded in the non-wifi state: " + loadAdForTypeMobile);
    }

    /**
     * The overloads without a placement id use the placement "default".
     */
    public static boolean showInterstitial(Activity activity, InterstitialCallback onListener) {
        YLog.d(TAG + "The showInterstitialAd method is called ...");
        return helper.showInterstitialAd(activity, "default", onListener);
    }

    public static boolean showInterstitial(Activity activity, String placementId, InterstitialCallback onListener) {
        YLog.d(TAG + "The interstitialIsReady method is called ... placementId: " + placementId);
        return helper.showInterstitialAd(activity, placementId, onListener);
    }

    /**
     * The readiness checks take no placement id, only the activity.
     */
    public static boolean interstitialIsReady(Activity activity) {
        YLog.d(TAG + "The interstitialIsReady method is called ...");
        return helper.interstitialAdIsLoaded(activity);
    }

    public static boolean showVideo(Activity activity, VideoCallback callback) {
        YLog.d(TAG + "The showVideo method is called ...");
        return helper.showVideoAd(activity, "default", callback);
    }

    public static boolean showVideo(Activity activity, String placementId, VideoCallback callback) {
        YLog.d(TAG + "The showVideo method is called ... placementId: " + placementId);
        return helper.showVideoAd(activity, placementId, callback);
    }

    public static boolean videoIsReady(Activity activity) {
        YLog.d(TAG + "The videoIsReady method is called ...");
        return helper.videoAdIsLoaded(activity);
    }

    /**
     * Position and size are passed to the helper unchanged. No range check happens here.
     */
    public static boolean showNative(Activity activity, float x, float y, float width, float height, NativeCallback nativeCallback) {
        YLog.d(TAG + "The showNative method is called ...");
        return helper.showNativeAd(activity, "default", x, y, width, height, nativeCallback);
    }

    public static boolean showNative(Activity activity, String placementId, float x, float y, float width, float height, NativeCallback nativeCallback) {
        return helper.showNativeAd(activity, placementId, x, y, width, height, nativeCallback);
    }

    public static boolean nativeIsReady(Activity activity) {
        return helper.nativeAdIsLoaded(activity);
    }

    public static void removeNative(Activity activity) {
        helper.removeNativeAd(activity);
    }

    /**
     * Splash has no placement id variant.
     */
    public static boolean showSplash(Activity activity, SplashCallback splashCallback) {
        YLog.d(TAG + "The showSplash method is called ...");
        return helper.showSplashAd(activity, splashCallback);
    }

    /**
     * @deprecated Use method #setBannerAlign to initialize this setting
     */
    @Deprecated
    public static void SetBannerAlign(Activity activity, int alignType) {
        YLog.d(TAG + "The SetBannerAlign method is called ...");
        helper.SetBannerAlign(activity, alignType);
    }

    /**
     * alignType goes through as a raw int. The capitalised methods call their own helper methods,
     * not the lower-case ones.
     */
    public static void setBannerAlign(Activity activity, int alignType) {
        YLog.d(TAG + "The setBannerAlign method is called ...");
        helper.setBannerAlign(activity, alignType);
    }

    /**
     * @deprecated Use method #showBanner to initialize this setting
     */
    @Deprecated
    public static void ShowBanner(Activity activity, BannerCallback onListener) {
        YLog.d(TAG + "The ShowBanner method is called ...");
        helper.ShowBanner(activity, onListener);
    }

    public static void showBanner(Activity activity, BannerCallback onListener) {
        YLog.d(TAG + "The showBanner method is called ...");
        helper.showBanner(activity, "default", onListener);
    }

    public static void showBanner(Activity activity, String placementId, BannerCallback onListener) {
        YLog.d(TAG + "The showBanner method is called ...");
        helper.showBanner(activity, placementId, onListener);
    }

    /**
     * @deprecated Use method #hideBanner to initialize this setting
     */
    @Deprecated
    public static void HideBanner(Activity activity) {
        YLog.d(TAG + "The HideBanner method is called ...");
        helper.HideBanner(activity);
    }

    public static void hideBanner(Activity activity) {
        YLog.d(TAG + "The hideBanner method is called ...");
        helper.hideBanner(activity);
    }


    /**
     * This is not marked deprecated, but it calls a helper method separate from removeBanner.
     */
    public static void RemoveBanner(Activity activity) {
        YLog.d(TAG + "The RemoveBanner method is called ...");
        helper.RemoveBanner(activity);
    }

    public static void removeBanner(Activity activity) {
        YLog.d(TAG + "The removeBanner method is called ...");
        helper.removeBanner(activity);
    }

    public static boolean bannerIsReady(Activity activity) {
        YLog.d(TAG + "The bannerIsReady method is called ...");
        return helper.bannerAdIsLoaded(activity);
    }

    public static boolean isRewardGameEnable() {
        YLog.d(TAG + "The isRewardGameEnable method is called ...");
        return helper.isRewardGameEnable();
    }

    /**
     * Unlike the show methods above, this returns no status.
     */
    public static void showRewardGame(Activity activity, RewardGameCallback callback) {
        YLog.d(TAG + "The showRewardGame method is called ...");
        helper.showRewardGame(activity, callback);
    }
}
