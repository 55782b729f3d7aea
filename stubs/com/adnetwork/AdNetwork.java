package com.adnetwork;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad networks (ad services are not rebuilt here). It keeps the app key and the
 * privacy flags, has an ad of a kind loaded as soon as it is asked to load one, and shows an ad as
 * a plain view: a full-screen one over the activity with a close control (a tap elsewhere on it is
 * a click; closing a video counts as watched to the end), banner and native views for the caller
 * to place. No network and no timers.
 */
public class AdNetwork {

    public static final int INTERSTITIAL = 0, VIDEO = 1, BANNER = 2, NATIVE = 3, SPLASH = 4;
    private static final String[] NAMES = {"Interstitial", "Video", "Banner", "Native", "Splash"};
    private static final boolean[] loaded = new boolean[NAMES.length];
    private static String appKey;
    private static boolean userConsent, ageRestrictedUser, doNotSell;

    public interface Listener {
        void onShow();

        void onClick();

        void onClose(boolean finished);
    }

    public static void init(String key) {
        appKey = key;
    }

    public static void setPrivacy(boolean consent, boolean ageRestricted, boolean notSell) {
        userConsent = consent;
        ageRestrictedUser = ageRestricted;
        doNotSell = notSell;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isUserConsent() {
        return userConsent;
    }

    public static boolean isAgeRestrictedUser() {
        return ageRestrictedUser;
    }

    public static boolean isDoNotSell() {
        return doNotSell;
    }

    public static void load(int kind) {
        loaded[kind] = true;
    }

    public static boolean isLoaded(int kind) {
        return loaded[kind];
    }

    /**
     * Uses up the loaded ad of that kind. A full-screen ad is laid over the activity's content;
     * a banner or native view is returned for the caller to place.
     */
    public static View show(Activity activity, int kind, final Listener listener) {
        loaded[kind] = false;
        TextView ad = new TextView(activity);
        ad.setText(NAMES[kind] + " ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(40, 90, 160));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        if (kind == BANNER || kind == NATIVE) {
            listener.onShow();
            return ad;
        }
        final FrameLayout screen = new FrameLayout(activity);
        screen.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) screen.getParent()).removeView(screen);
                listener.onClose(true);
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onShow();
        return screen;
    }
}
