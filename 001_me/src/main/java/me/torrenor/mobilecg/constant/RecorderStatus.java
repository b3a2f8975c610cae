/*
 * Five plain lower-case constants with no data; idle is declared first, so its ordinal is 0.
 */
package me.torrenor.mobilecg.constant;

/**
 * States of AudioRecordHelper's voice recorder.
 */
public enum RecorderStatus {
    idle,
    starting,
    recording,
    stoping,
    canceling
}
