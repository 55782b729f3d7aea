package com.drateno.advert.callback;

import com.drateno.advert.entity.AdErrorCode;

/**
 * What happens to a shown native ad.
 */
public interface NativeCallback {

    void onNativeClosed();

    void onNativeShow();

    void onNativeShowFailed(AdErrorCode adErrorCode);

    void onNativeClicked();
}
