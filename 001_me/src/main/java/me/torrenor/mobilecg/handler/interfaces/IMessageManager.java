/*
 * Extends MessageListener with three methods: one attaches an IMService, one resolves a response
 * server string, and one handles an overtime response given its MessageHead and raw bytes.
 */
package me.torrenor.mobilecg.handler.interfaces;

import com.solrofen.im.MessageListener;
import com.solrofen.im.generic.MessageHead;

import me.torrenor.mobilecg.IMService;

public interface IMessageManager extends MessageListener {
    void setIMService(IMService service);

    String getResponseServer(String responseServer);

    void onOverTimeResponse(MessageHead messageHead, byte[] msg);
}
