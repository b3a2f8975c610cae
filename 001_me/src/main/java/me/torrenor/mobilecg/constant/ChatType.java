/*
 * Two constants only, so code that switches on it handles exactly single and group chats.
 */
package me.torrenor.mobilecg.constant;

/**
 * The kind of chat a function menu item was clicked in (FunctionMenuHandler.onMenuItemClick),
 * matching its single-chat and group-chat menus.
 */
public enum ChatType {
    SINGLE,
    GROUP
}
