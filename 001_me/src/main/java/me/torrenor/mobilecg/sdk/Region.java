/*
 * One-value enum passed to CGSDKClient.setRegion; CHINA is its only constant.
 */
package me.torrenor.mobilecg.sdk;

/**
 * The region the SDK serves, set by the host through CGSDKClient.setRegion; CHINA by default.
 */
public enum Region {
    CHINA
}
