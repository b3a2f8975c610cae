/*
 * Delays handing a GenericMessage to onJoinChatRoomResponse on a captured CallService until run.
 * The message reference is stored as is, so a null message is passed on as null and changes made
 * before run are seen.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

final /* synthetic */ class JoinChatRoomResponseRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ GenericMessage message;

    private /* synthetic */ JoinChatRoomResponseRunnable(CallService service, GenericMessage message) {
        this.service = service;
        this.message = message;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, GenericMessage message) {
        return new JoinChatRoomResponseRunnable(service, message);
    }

    public void run() {
        this.service.onJoinChatRoomResponse(this.message);
    }

    public static Runnable lambdaFactory$(CallService service, GenericMessage message) {
        return getLambda(service, message);
    }
}
