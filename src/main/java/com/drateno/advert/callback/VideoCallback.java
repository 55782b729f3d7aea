package com.drateno.advert.callback;

import com.drateno.advert.entity.AdErrorCode;

/**
 * What happens to a shown video ad; a video closed before its end is not finished.
 */
public interface VideoCallback {

    void onVideoClosed(boolean isFinished);

    void onVideoShow();

    void onVideoShowFailed(AdErrorCode adErrorCode);

    void onVideoClicked();
}
