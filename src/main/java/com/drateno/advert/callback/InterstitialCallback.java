package com.drateno.advert.callback;

import com.drateno.advert.entity.AdErrorCode;

/**
 * What happens to a shown interstitial ad.
 */
public interface InterstitialCallback {

    void onInterstitialClosed();

    void onInterstitialShow();

    void onInterstitialShowFailed(AdErrorCode adErrorCode);

    void onInterstitialClicked();
}
