package me.torrenor.mobilecg.handler.interfaces;

public interface IPushHandler {

    /**
     * Called when PushProvider configured & requests to token updating.
     */
    public void updateToken(String token /* nullable */, String provider);

    public void initPushProvider();

    /**
     * No-argument overload, beside updateToken(token, provider) whose token may be null.
     */
    public void updateToken();

    public void startPushService();

    public void clearNotification();
}
