package com.drateno.advert.callback;

import com.drateno.advert.entity.AdErrorCode;

/**
 * What happens to a shown banner ad.
 */
public interface BannerCallback {

    void onBannerClosed();

    void onBannerShow();

    void onBannerShowFailed(AdErrorCode adErrorCode);

    void onBannerClicked();
}
