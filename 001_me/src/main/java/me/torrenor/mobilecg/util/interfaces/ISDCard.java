/*
 * Declares checks for whether external storage is present and has room for a given size.
 */
package me.torrenor.mobilecg.util.interfaces;

public interface ISDCard {

    public boolean isSdcardAvaliable();

    public boolean isAvaiableSpace(long size);

}
