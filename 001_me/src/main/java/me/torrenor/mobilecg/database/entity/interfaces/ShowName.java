/*
 * Declares a display name together with its pinyin spelling and pinyin initials, for implementers
 * to supply.
 */
package me.torrenor.mobilecg.database.entity.interfaces;

/**
 * 显示的名字的抽象
 */
public interface ShowName {
    String getShowName();

    String getPinyin();

    String getPinyinInitial();
}
