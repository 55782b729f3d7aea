package com.drateno.advert.callback;

import com.drateno.advert.entity.AdErrorCode;

/**
 * What happens to a shown splash ad.
 */
public interface SplashCallback {

    void onSplashClosed();

    void onSplashShow();

    void onSplashShowFailed(AdErrorCode adErrorCode);

    void onSplashClicked();
}
