package com.drateno.advert.entity;

/**
 * Why an ad could not be shown.
 */
public enum AdErrorCode {
    NOT_INITIALIZED,
    NO_ACTIVITY,
    NO_AD_LOADED
}
