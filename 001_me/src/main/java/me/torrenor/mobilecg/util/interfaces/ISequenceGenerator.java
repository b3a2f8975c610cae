/*
 * Supplies long sequence numbers through one getter.
 */
package me.torrenor.mobilecg.util.interfaces;

public interface ISequenceGenerator {
    long getSequence();
}
