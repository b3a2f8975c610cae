/*
 * Builds a grouped list that mixes contacts and letter headers from a flat ShowName array.
 */
package me.torrenor.mobilecg.util.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.interfaces.ShowName;

public interface IContactUtils {
    /**
     * Fills cacheWithGroup with the contacts of cacheWithoutGroup, a letter header before each
     * new first letter.
     */
    void addIndicator(List<Object> cacheWithGroup, ShowName[] cacheWithoutGroup);
}
