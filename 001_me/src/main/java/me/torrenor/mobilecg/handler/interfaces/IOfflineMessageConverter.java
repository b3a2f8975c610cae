/*
 * Declares one void callback that alters the given DuduMessage itself rather than returning a new
 * one.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Rewrites an offline message in place into the form the chat list shows.
 */
public interface IOfflineMessageConverter {
    void convert(DuduMessage duduMessage);
}
