/*
 * Declares the login entry point used when a host app's own user signs in to the SDK.
 */
package me.torrenor.mobilecg.actions.interfaces;

public interface IRegisterActions {

    /**
     * Logs in a user of the host app: the host's user id and session are kept in config, and the
     * message service is started with them.
     */
    void handleLoginFromThirdPartener(String thirdUserId, String sessionId, String nickname,
                                      String avatar);
}
