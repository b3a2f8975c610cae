/*
 * ORIGINAL is the only constant, so no other form can be requested.
 */
package me.torrenor.mobilecg.constant;

/**
 * Which form of an image CGImageView loads.
 */
public enum ImageLoadType {
    ORIGINAL
}
