package com.drateno.advert.callback;

/**
 * What happens in the reward game: the page failed to show, or a reward was or was not collected.
 */
public interface RewardGameCallback {

    void onRewardGameShowFailed(String error);

    /**
     * @param reward the reward server's answer for the collected reward
     */
    void onRewardGameRewarded(String reward);

    void onRewardGameRewardFailed(String error);
}
