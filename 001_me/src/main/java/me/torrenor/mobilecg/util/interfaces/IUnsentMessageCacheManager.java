/*
 * Declares a per-chat draft store keyed by chatting id, with get, save and clearing of the whole
 * cache.
 */
package me.torrenor.mobilecg.util.interfaces;

public interface IUnsentMessageCacheManager {

    public String  getUnsentMessage(String chattingId);

    public void saveUnsentMessage(String chattingId,String message);

    public void clearCache();

}
