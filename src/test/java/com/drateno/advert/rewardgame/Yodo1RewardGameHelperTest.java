/*
 * Robolectric tests that drive the reward game's WebView from start to close. setUp starts the
 * local reward server, initialises the SDK, shows the reward game, and takes the WebView and its
 * "androidHandler" JavaScript bridge out of the activity's content view. Each test calls the
 * bridge or the WebViewClient directly, then checks the view tree, the last loaded URL or
 * JavaScript, and the callbacks recorded in events. Reward answers come back from the server's
 * thread, so those tests poll with awaitEvents.
 */
package com.drateno.advert.rewardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.open.Yodo1Advert;
import com.drateno.advert.open.Yodo1AdvertTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import rewardserver.RewardServer;

@RunWith(RobolectricTestRunner.class)
public class Yodo1RewardGameHelperTest {

    /**
     * Each RewardGameCallback call is recorded as its method name followed by its arguments in
     * brackets, for example "onRewardGameRewarded[...]". The tests check this list's size, its
     * order and each entry's prefix.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;
    private WebView webView;
    private Yodo1RewardGameHelper.AndroidtoJs page;

    @Before
    public void setUp() throws Exception {
        // start returns early once a server is running, so the set of collected ids is kept across
        // tests in the same JVM. For that reason each test uses its own reward_collect_id.
        RewardServer.start();
        activity = Yodo1AdvertTest.startActivity();
        Yodo1Advert.initSDK(activity, "app-key");
        content = activity.findViewById(android.R.id.content);
        assertTrue(Yodo1Advert.isRewardGameEnable());
        Yodo1Advert.showRewardGame(activity, Yodo1AdvertTest.record(RewardGameCallback.class, events));
        // The game is the first child of content, a container whose child 0 is the WebView and
        // whose child 1 is the error page once it is shown.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        page = (Yodo1RewardGameHelper.AndroidtoJs) shadowOf(webView).getJavascriptInterface("androidHandler");
    }

    /**
     * The reward server answers on its own thread; its result reaches the main looper.
     */
    private void awaitEvents(int count) throws InterruptedException {
        // This polls for up to 200 rounds of 25 ms, about 5 seconds in all. Each idle runs the
        // results that have been posted to the main looper. If events already holds more than
        // count entries, the loop stops at once and the assert fails, so extra events are caught
        // too.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, events.size());
    }

    @Test
    public void thePageLoadsAndItsCallsReachTheVideoTheRewardServerAndTheGame() throws Exception {
        assertEquals(RewardGameHelper.getInstance().getRewardGameUrl(), shadowOf(webView).getLastLoadedUrl());
        // Finishing the page pushes the device info into the page by evaluating deviceInfoResult.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("javascript:deviceInfoResult('{"));
        JSONObject deviceInfo = new JSONObject(page.deviceInfo(""));
        assertEquals("app-key", deviceInfo.getString("app_key"));
        assertEquals(activity.getPackageName(), deviceInfo.getString("package_name"));
        String sign = page.sign("{\"callback\":\"onSigned\"}");
        assertEquals("onSigned", new JSONObject(sign).getString("callback"));
        // The signed answer must never carry the secret key itself.
        assertFalse(sign.contains(RewardGameHelper.getInstance().getSecretKey()));

        // adStart answers at once, but the video is only added after the main looper runs.
        assertEquals("{\"state\":0}", page.adStart(""));
        shadowOf(Looper.getMainLooper()).idle();
        // The video is the last view added to content, and its child 1 is the Close button.
        // Clicking it reports the video as watched to the end, which gives state 0.
        ViewGroup video = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        video.getChildAt(1).performClick();
        assertEquals("javascript:adEndResult('{\"placement_id\":\"default\",\"state\":0}')", shadowOf(webView).getLastEvaluatedJavascript());

        page.gameStart("");
        page.gameEnd("{\"activity_id\":\"spring\",\"reward_collect_id\":\"collect-1\"}");
        awaitEvents(1);
        assertEquals("onRewardGameRewarded[{\"reward_collect_id\":\"collect-1\",\"granted\":true}]", events.get(0));
        page.gameClose("");
        assertNull(webView.getParent());
    }

    @Test
    public void aRefusedCollectOrAMissingIdFailsAndBadJsonAsksNothing() throws Exception {
        // Bad JSON must add no event; otherwise the exact count of 1 checked after the next call
        // would fail.
        page.gameEnd("not json");
        String end = "{\"activity_id\":\"spring\",\"reward_collect_id\":\"collect-2\"}";
        page.gameEnd(end);
        awaitEvents(1);
        // The same id a second time is refused by the server with 403.
        page.gameEnd(end);
        awaitEvents(2);
        // Without a reward_collect_id, the call fails with an IllegalArgumentException.
        page.gameEnd("{\"activity_id\":\"spring\"}");
        awaitEvents(3);
        assertTrue(events.get(0).startsWith("onRewardGameRewarded"));
        assertTrue(events.get(1).startsWith("onRewardGameRewardFailed[java.io.IOException: The reward server refused (403)"));
        assertTrue(events.get(2).startsWith("onRewardGameRewardFailed[java.lang.IllegalArgumentException"));
    }

    /**
     * Only the request's URL and its boolean getters, isForMainFrame among them, are asked.
     */
    private static void failToLoad(WebView webView, boolean forMainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(RewardGameHelper.getInstance().getRewardGameUrl()) : forMainFrame);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
    }

    @Test
    public void aMainPageLoadErrorShowsTheErrorPageWhoseCloseReleasesTheGame() {
        // A failure on a request that is not for the main frame leaves the game visible and calls
        // no callback.
        failToLoad(webView, false);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(events.isEmpty());
        failToLoad(webView, true);
        assertTrue(events.get(0).startsWith("onRewardGameShowFailed"));
        assertEquals(View.GONE, webView.getVisibility());
        // The error page's child 0 is its close control.
        ViewGroup errorPage = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        errorPage.getChildAt(0).performClick();
        assertNull(errorPage.getParent());
        assertNull(webView.getParent());
    }

    /**
     * The timeout runs on java.util.Timer, which follows the real clock, not Robolectric's.
     */
    @Test
    public void eachPageStartReplacesTheTimeoutThatShowsTheErrorPage() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = RewardGameHelper.getInstance().getRewardGameUrl();
        // Timing: the first start is at 0 s and the second at 4 s. At 10.5 s the page is still
        // visible, so the first timeout was cancelled. At 14.5 s, which is 10.5 s after the second
        // start, the error page has replaced the game. This bounds the timeout above 6.5 s and at
        // most 10.5 s.
        client.onPageStarted(webView, url, null);
        Thread.sleep(4000);
        client.onPageStarted(webView, url.replace("index", "rules"), null);
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void linksOffTheGameOpenOutsideAndBackGoesBackOrCloses() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String rules = RewardGameHelper.getInstance().getRewardGameUrl().replace("index", "rules");
        // A link inside the game is loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, rules));
        assertEquals(rules, shadowOf(webView).getLastLoadedUrl());
        // A link outside the game is handed to another activity as a view intent carrying that
        // URI.
        client.shouldOverrideUrlLoading(webView, "https://example.com/news");
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());

        // The WebView hands keys to its engine, so Back goes to its OnKeyListener directly.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // When there is history, Back goes back one page and the key is consumed.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // When there is no history, Back closes the game and the WebView is detached.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, back);
        assertNull(webView.getParent());
    }
}
