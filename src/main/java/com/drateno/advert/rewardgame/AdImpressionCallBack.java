package com.drateno.advert.rewardgame;

import com.drateno.advert.callback.VideoCallback;

import org.json.JSONObject;

/**
 * Told by Yodo1AdvertHelper when a rewarded video closes.
 */
public interface AdImpressionCallBack {

    /**
     * @param canReward     whether the video was watched to its end
     * @param callbackData  the ad that closed: its placement id
     * @param videoCallback the callback that the video was shown with
     */
    void onAdEnd(boolean canReward, JSONObject callbackData, VideoCallback videoCallback);
}
