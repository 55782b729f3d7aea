/*
 * Drives Yodo1Advert with the AdNetwork class under Robolectric. setUp starts a plain activity
 * with a FrameLayout content view and starts the SDK. Each test then shows ads, clicks them and
 * closes them, while record adds the callback calls to events, which are compared with the
 * expected order. An ad on screen is taken to be the last child of the content view; its first
 * child is clicked and its second closes it, so the tests depend on the order in which views are
 * added. Logging and the network type are observed and set through ShadowLog and the connectivity
 * manager's shadow.
 */
package com.drateno.advert.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adnetwork.AdNetwork;
import com.drateno.advert.callback.BannerCallback;
import com.drateno.advert.callback.InterstitialCallback;
import com.drateno.advert.callback.NativeCallback;
import com.drateno.advert.callback.SplashCallback;
import com.drateno.advert.callback.VideoCallback;
import com.drateno.sdk.kit.YLog;
import com.drateno.sdk.kit.Yodo1Privacy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Yodo1AdvertTest {

    /**
     * Shared by every callback in one test, so the order of calls across ad kinds can be checked
     * in one list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;

    /**
     * A game's activity whose content view is a FrameLayout.
     */
    public static Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the activity a FrameLayout content view, the kind of layout the helper's
        // FrameLayout.LayoutParams are meant for.
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    /**
     * A callback of the given type that adds each call, with its arguments, to events. Methods
     * that return boolean answer false; equals is identity.
     */
    public static <T> T record(Class<T> type, final List<String> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals is answered by identity and not recorded, so comparing a callback does not
            // add an entry to events.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // Returning null for a boolean method would fail when Java unboxes the answer, so
            // those methods answer false.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Before
    public void setUp() {
        activity = startActivity();
        content = activity.findViewById(android.R.id.content);
        // Set before initSDK so that the loads made at start are not held back by the
        // mobile-network check, whatever network the shadow reports.
        Yodo1Advert.setLoadAdForMobile(true);
        Yodo1Advert.initSDK(activity, "app-key");
    }

    private View lastOnScreen() {
        // The view added last to the content view, which is where a newly shown ad or banner
        // lands.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void clickAdThenClose() {
        // The cast assumes the network's ad view is a ViewGroup whose first child clicks the ad
        // and whose second closes it.
        ViewGroup ad = (ViewGroup) lastOnScreen();
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        // A closed ad must be detached from the content view.
        assertNull(ad.getParent());
    }

    private static boolean logged(int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by part of the text, so a message counts even inside a longer line with a
            // tag.
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSDKHandsTheKeyToTheNetworkAndLoadsEachKind() {
        // Uses up the interstitial loaded in setUp without closing it, so nothing reloads it
        // before the next initSDK.
        Yodo1Advert.showInterstitial(activity, record(InterstitialCallback.class, events));
        assertFalse(Yodo1Advert.interstitialIsReady(activity));
        // A second initSDK reloads each kind, which is why the interstitial is ready again.
        Yodo1Advert.initSDK(activity, "game-key");
        assertEquals("game-key", AdNetwork.getAppKey());
        assertTrue(Yodo1Advert.interstitialIsReady(activity));
        assertTrue(Yodo1Advert.videoIsReady(activity) && Yodo1Advert.nativeIsReady(activity) && Yodo1Advert.bannerIsReady(activity));
    }

    @Test
    public void anEmptyAppKeyIsLoggedAsAnErrorAndLeavesTheSdkUnstarted() {
        // The SDK had started in setUp; the empty key alone makes it unstarted, and showVideo then
        // fails before checking the activity or the ad.
        Yodo1Advert.initSDK(activity, "");
        assertTrue(logged(Log.ERROR, "the appKey is empty"));
        assertFalse(Yodo1Advert.videoIsReady(activity));
        assertFalse(Yodo1Advert.showVideo(activity, record(VideoCallback.class, events)));
        assertEquals(Arrays.asList("onVideoShowFailed[NOT_INITIALIZED]"), events);
    }

    @Test
    public void setOnLogTrueTurnsLoggingOnAndFalseLeavesItAsItWas() {
        // Logging is switched off first because YLog keeps its state in a static field.
        YLog.setOnLog(false);
        Yodo1Advert.setOnLog(false);
        Yodo1Advert.videoIsReady(activity);
        assertFalse(logged(Log.DEBUG, "The videoIsReady method is called"));
        // The test expects setOnLog(true) to turn debug logging on and the following
        // setOnLog(false) to leave it on, so the videoIsReady call after it is logged.
        Yodo1Advert.setOnLog(true);
        Yodo1Advert.setOnLog(false);
        Yodo1Advert.videoIsReady(activity);
        assertTrue(logged(Log.DEBUG, "The videoIsReady method is called"));
    }

    @Test
    public void eachPrivacySetterSetsOneFlagAndTheWholeObjectReachesTheNetwork() {
        Yodo1Advert.setUserConsent(true);
        Yodo1Advert.setTagForUnderAgeOfConsent(false);
        // For each flag the last call wins: doNotSell set to false and then true ends as true.
        Yodo1Advert.setDoNotSell(false);
        Yodo1Advert.setDoNotSell(true);
        Yodo1Privacy privacy = Yodo1Advert.getPrivacy();
        assertTrue(privacy.isHasUserConsent() && !privacy.isAgeRestrictedUser() && privacy.isDoNotSell());
        // The network must hold the same three values as the privacy object.
        assertTrue(AdNetwork.isUserConsent() && !AdNetwork.isAgeRestrictedUser() && AdNetwork.isDoNotSell());
    }

    @Test
    public void interstitialShowClickAndCloseReachTheCallbackAndTheNextOneLoads() {
        assertTrue(Yodo1Advert.showInterstitial(activity, "level_end", record(InterstitialCallback.class, events)));
        clickAdThenClose();
        assertEquals(Arrays.asList("onInterstitialShow", "onInterstitialClicked", "onInterstitialClosed"), events);
        // Closing the interstitial loads the next one.
        assertTrue(Yodo1Advert.interstitialIsReady(activity));
    }

    @Test
    public void aShowWithNoAdLoadedOrNoActivityFailsWithItsErrorCode() {
        InterstitialCallback callback = record(InterstitialCallback.class, events);
        // The first show uses up the loaded interstitial and is left open, so no reload happens.
        assertTrue(Yodo1Advert.showInterstitial(activity, callback));
        // With the ad unclosed, the second show fails with NO_AD_LOADED.
        assertFalse(Yodo1Advert.showInterstitial(activity, callback));
        // The SDK is started, so a null activity fails with NO_ACTIVITY before the loaded check.
        assertFalse(Yodo1Advert.showVideo(null, record(VideoCallback.class, events)));
        assertEquals(Arrays.asList("onInterstitialShow", "onInterstitialShowFailed[NO_AD_LOADED]", "onVideoShowFailed[NO_ACTIVITY]"), events);
    }

    @Test
    public void videoShowClickAndCloseReachTheCallbackAsFinished() {
        assertTrue(Yodo1Advert.showVideo(activity, "shop", record(VideoCallback.class, events)));
        clickAdThenClose();
        // Closing through the close control is expected to report the video as finished.
        assertEquals(Arrays.asList("onVideoShow", "onVideoClicked", "onVideoClosed[true]"), events);
        assertTrue(Yodo1Advert.videoIsReady(activity));
    }

    @Test
    public void nativeIsPlacedAtItsPositionAndSizeUntilRemoved() {
        assertTrue(Yodo1Advert.showNative(activity, 10, 20, 300, 150, record(NativeCallback.class, events)));
        View ad = lastOnScreen();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        // The float arguments 10, 20, 300 and 150 must come through as the left margin, top
        // margin, width and height in pixels.
        assertEquals(Arrays.asList(10, 20, 300, 150), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // The next native ad loads only on removal, so none is ready while one is on screen.
        assertFalse(Yodo1Advert.nativeIsReady(activity));
        Yodo1Advert.removeNative(activity);
        assertNull(ad.getParent());
        // Only show and close are expected, because the native ad is never clicked.
        assertEquals(Arrays.asList("onNativeShow", "onNativeClosed"), events);
    }

    @Test
    public void splashShowsOverTheGameUntilClosed() {
        assertTrue(Yodo1Advert.showSplash(activity, record(SplashCallback.class, events)));
        clickAdThenClose();
        // A splash uses the same close control as an interstitial and reports each step to its
        // callback.
        assertEquals(Arrays.asList("onSplashShow", "onSplashClicked", "onSplashClosed"), events);
    }

    @Test
    public void bannerIsAlignedHiddenShownAgainAndRemovedByEitherNameOfEachCall() {
        BannerCallback callback = record(BannerCallback.class, events);
        Yodo1Advert.showBanner(activity, callback);
        View banner = lastOnScreen();
        // A new banner starts at bottom centre.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        Yodo1Advert.SetBannerAlign(activity, Gravity.TOP);
        // The banner already on screen moves at once under the capitalized name.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        Yodo1Advert.hideBanner(activity);
        assertEquals(View.GONE, banner.getVisibility());
        // Showing a hidden banner only makes it visible again and reports onBannerShow.
        Yodo1Advert.ShowBanner(activity, callback);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Yodo1Advert.HideBanner(activity);
        // A show with a placement after HideBanner also reuses the same view instead of adding a
        // new one.
        Yodo1Advert.showBanner(activity, "menu", callback);
        assertSame(banner, lastOnScreen());
        assertEquals(View.VISIBLE, banner.getVisibility());
        Yodo1Advert.RemoveBanner(activity);
        assertNull(banner.getParent());
        // Removing the banner loads the next one.
        assertTrue(Yodo1Advert.bannerIsReady(activity));
        Yodo1Advert.showBanner(activity, callback);
        banner = lastOnScreen();
        // The new banner keeps the TOP alignment set before the removal.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        Yodo1Advert.setBannerAlign(activity, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        Yodo1Advert.removeBanner(activity);
        assertNull(banner.getParent());
        // Four shows and two removals: the first show, two shows of the hidden banner, a close,
        // the new banner's show and a final close.
        assertEquals(Arrays.asList("onBannerShow", "onBannerShow", "onBannerShow", "onBannerClosed", "onBannerShow", "onBannerClosed"), events);
    }

    @Test
    public void noAdLoadsOnAMobileNetworkUnlessLoadingForMobileIsOn() {
        ConnectivityManager manager = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a mobile network reported and loading on mobile off, the reload after closing is
        // skipped.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Yodo1Advert.setLoadAdForMobile(false);
        Yodo1Advert.showInterstitial(activity, record(InterstitialCallback.class, events));
        clickAdThenClose();
        // The interstitial loaded in setUp was used up by the show and not replaced.
        assertFalse(Yodo1Advert.interstitialIsReady(activity));
        // On Wi-Fi the mobile check no longer applies, so initSDK loads each kind again.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Yodo1Advert.initSDK(activity, "app-key");
        assertTrue(Yodo1Advert.interstitialIsReady(activity));
    }
}
