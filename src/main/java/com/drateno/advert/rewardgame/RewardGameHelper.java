/*
 * Holds the reward game's settings, loaded once when the singleton is created, and turns a
 * finished reward game into a signed POST to the reward server. getRewardCollect runs collect on a
 * new thread and posts the answer, or the failure, back to the main looper, so RewardGameCallback
 * methods run on the main thread. The form is signed with RewardGameJsonUtil.sign under the
 * secret_key setting. The app key is read from Yodo1AdvertHelper at the time of each request.
 */
package com.drateno.advert.rewardgame;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.helper.Yodo1AdvertHelper;
import com.drateno.sdk.kit.YLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Singleton over the reward game's settings, read from rewardgame.properties on the class path
 * (switch, url, secret_key, reward_server), and its requests to the reward server.
 */
public class RewardGameHelper {
    private static final String TAG = "RewardGameHelper";
    private final Properties settings = new Properties();

    private RewardGameHelper() {
        // A missing file gives a null stream, and load then throws. The error is logged and the
        // settings stay empty, so the switch reads as off and the url as null.
        try (InputStream in = RewardGameHelper.class.getResourceAsStream("/rewardgame.properties")) {
            settings.load(in);
        } catch (Exception e) {
            YLog.e(TAG + " The reward game settings cannot be read: " + e);
        }
    }

    public static RewardGameHelper getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static RewardGameHelper instance = new RewardGameHelper();
    }

    public boolean isRewardGameActivitySwitchOn() {
        // Only the text "true", in any case, turns the switch on; a missing value, "1" or "yes"
        // leave it off.
        return Boolean.parseBoolean(settings.getProperty("switch"));
    }

    public String getRewardGameUrl() {
        return settings.getProperty("url");
    }

    public String getSecretKey() {
        return settings.getProperty("secret_key");
    }

    /**
     * Off the main thread the reward server is asked to collect the reward; then, on the main
     * thread, the callback gets the server's answer or why there is no reward. A null callback, as
     * after the game is released, is skipped.
     */
    public void getRewardCollect(final RewardGameCallback callback, final String activityId, final String rewardCollectId) {
        if (callback == null) {
            YLog.d(TAG, "getRewardCollect: the reward game is released");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread picks one of two runnables, and exactly one is posted either
                // way, so the callback hears once per request.
                Runnable result;
                try {
                    final String reward = collect(activityId, rewardCollectId);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onRewardGameRewarded(reward);
                        }
                    };
                } catch (final Exception e) {
                    YLog.d(TAG, "getRewardCollect: error: " + e);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            // The failure text is the exception's toString, e.g.
                            // "java.lang.IllegalArgumentException: activity_id or
                            // reward_collect_id is missing".
                            callback.onRewardGameRewardFailed(e.toString());
                        }
                    };
                }
                // A Handler on the main looper hands the result from the worker thread to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(result);
            }
        }).start();
    }

    /**
     * POSTs app_key, activity_id, reward_collect_id and timestamp as a form, followed by the sign
     * of all that went before it.
     */
    private String collect(String activityId, String rewardCollectId) throws Exception {
        // A null or empty id fails here, before any connection is opened.
        if (TextUtils.isEmpty(activityId) || TextUtils.isEmpty(rewardCollectId)) {
            throw new IllegalArgumentException("activity_id or reward_collect_id is missing");
        }
        // Produces for example
        // app_key=example-app-key&activity_id=example&reward_collect_id=42&timestamp=1000, with
        // each value URL-encoded.
        String form = "app_key=" + URLEncoder.encode(Yodo1AdvertHelper.getInstance().getAppKey(), "UTF-8")
                + "&activity_id=" + URLEncoder.encode(activityId, "UTF-8")
                + "&reward_collect_id=" + URLEncoder.encode(rewardCollectId, "UTF-8")
                + "&timestamp=" + System.currentTimeMillis();
        // The sign covers the form exactly as encoded and is appended after it, so it is not part
        // of the data it signs.
        form += "&sign=" + RewardGameJsonUtil.sign(form, getSecretKey());
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getProperty("reward_server") + "/reward/collect").openConnection();
        // Connecting and reading each wait at most ten seconds; a timeout throws and ends as
        // onRewardGameRewardFailed.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Asking for output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Any answer other than 200 is read from the error stream, so its text can go into the
        // exception below.
        InputStream body = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
        // Only the first line of the answer is kept; it is null for an empty body.
        String answer = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8)).readLine();
        connection.disconnect();
        // For example, an answer of 403 with body "bad sign" fails with "The reward server refused
        // (403): bad sign".
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("The reward server refused (" + code + "): " + answer);
        }
        return answer;
    }
}
