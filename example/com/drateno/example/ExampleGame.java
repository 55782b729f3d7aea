package com.drateno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.drateno.advert.callback.BannerCallback;
import com.drateno.advert.callback.InterstitialCallback;
import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.callback.VideoCallback;
import com.drateno.advert.open.Yodo1Advert;
import com.drateno.advert.rewardgame.Yodo1RewardGameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import rewardserver.RewardServer;

/**
 * The example: a game's Activity that calls Yodo1Advert as a game does, started under Robolectric
 * by `mvn -q test -Dtest=ExampleGame`. play() is the player: it taps the ads' close controls and
 * lets the reward game's page end a game. Every callback that the game receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            Yodo1Advert.setOnLog(true);
            Yodo1Advert.setUserConsent(true);
            Yodo1Advert.initSDK(this, "example-app-key");
            Yodo1Advert.showBanner(this, printed(BannerCallback.class));
        }

        void onLevelEnd() {
            Yodo1Advert.showInterstitial(this, "level_end", printed(InterstitialCallback.class));
        }

        void onExtraLife() {
            if (Yodo1Advert.videoIsReady(this)) {
                Yodo1Advert.showVideo(this, printed(VideoCallback.class));
            }
        }

        void onRewardButton() {
            if (Yodo1Advert.isRewardGameEnable()) {
                Yodo1Advert.showRewardGame(this, printed(RewardGameCallback.class));
            }
        }
    }

    /**
     * A callback that prints each call that it receives.
     */
    static <T> T printed(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println("game: " + type.getSimpleName() + "." + method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    private static void closeAd(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
    }

    @Test
    public void play() throws Exception {
        RewardServer.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.onLevelEnd();
        closeAd(game);
        game.onExtraLife();
        closeAd(game);
        game.onRewardButton();
        ViewGroup content = game.findViewById(android.R.id.content);
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Yodo1RewardGameHelper.AndroidtoJs handler = (Yodo1RewardGameHelper.AndroidtoJs) shadowOf(page).getJavascriptInterface("androidHandler");
        handler.gameEnd("{\"activity_id\":\"example\",\"reward_collect_id\":\"" + System.currentTimeMillis() + "\"}");
        // The reward server answers on its own thread; the reward reaches the game on the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        handler.gameClose("");
    }
}
