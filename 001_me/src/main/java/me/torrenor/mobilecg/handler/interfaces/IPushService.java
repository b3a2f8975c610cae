package me.torrenor.mobilecg.handler.interfaces;

import android.content.Context;

public interface IPushService {

    public void startService(Context ctx);

    /**
     * Triggers token refresh
     *
     * @see #getName()
     * @see #getToken()
     */
    public void requestToken(Context ctx);

    /**
     * @return null if no token present, otherwise token(non-empty String)
     */
    public String getToken();

    /**
     * Pairs with getToken, which reports null rather than empty when no token exists.
     */
    public void setToken(String token);

    /**
     * Name of the push provider
     */
    public String getName();
}
