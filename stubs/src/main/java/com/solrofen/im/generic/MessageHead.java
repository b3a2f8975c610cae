// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// the head of a generic message: who sends it to whom (a user or a room), the service path
// that names its kind, and its id, which the answer carries back.
package com.solrofen.im.generic;

public class MessageHead {
    private String from;
    private String to;
    private String toRegion;
    private String service;
    private String messageID;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToRegion() {
        return toRegion;
    }

    public void setToRegion(String toRegion) {
        this.toRegion = toRegion;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }
}
