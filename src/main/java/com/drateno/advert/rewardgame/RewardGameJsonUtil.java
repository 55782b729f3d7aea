/*
 * Builds the strings handed to the reward game page: device and app facts, an ad state, and a
 * signed callback name. It also holds the HMAC-SHA256 sign that RewardGameHelper uses for its
 * requests to the reward server. All but the ad state are built with JSONObject, and failures are
 * logged and produce an incomplete JSON string, not an exception.
 */
package com.drateno.advert.rewardgame;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.drateno.advert.helper.Yodo1AdvertHelper;
import com.drateno.sdk.kit.YLog;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JSON strings that the reward game page receives, and the signature that keeps the secret
 * key off the page.
 */
public class RewardGameJsonUtil {
    private static final String TAG = "RewardGameJsonUtil";

    public static String getDeviceInfoResultJson(Activity activity, Context context) {
        JSONObject json = new JSONObject();
        try {
            // If the package lookup throws, no key has been put yet and the result is "{}"; a
            // later failure keeps only the keys put before it.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            json.put("app_key", Yodo1AdvertHelper.getInstance().getAppKey());
            json.put("package_name", context.getPackageName());
            json.put("version_name", info.versionName);
            json.put("version_code", info.versionCode);
            json.put("model", Build.MODEL);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("language", Locale.getDefault().getLanguage());
            json.put("screen_width", metrics.widthPixels);
            json.put("screen_height", metrics.heightPixels);
        } catch (Exception e) {
            YLog.d(TAG, "getDeviceInfoResultJson: error: " + e.getMessage());
        }
        return json.toString();
    }

    public static String getAdStateJson(int state) {
        // Built by concatenation, e.g. state 2 gives {"state":2}.
        return "{\"state\":" + state + "}";
    }

    /**
     * The page's callback and a timestamp, signed as "callback=...&timestamp=...".
     */
    public static String getSignResultJson(Context context, String callback, String secretKey) {
        // The same timestamp goes into the JSON and into the signed text, so the pair matches the
        // sign.
        long timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            json.put("callback", callback);
            json.put("timestamp", timestamp);
            // For callback "onSign" at timestamp 1000 the signed text is
            // "callback=onSign&timestamp=1000". If signing throws, the JSON keeps callback and
            // timestamp without sign.
            json.put("sign", sign("callback=" + callback + "&timestamp=" + timestamp, secretKey));
        } catch (Exception e) {
            YLog.d(TAG, "getSignResultJson: error: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * HMAC-SHA256 of the data with the secret key, in lower-case hex.
     */
    public static String sign(String data, String secretKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // "%02x" prints each byte as two hex digits of its unsigned value, e.g. (byte) -1 gives
        // "ff", so the 32-byte MAC becomes 64 characters.
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
