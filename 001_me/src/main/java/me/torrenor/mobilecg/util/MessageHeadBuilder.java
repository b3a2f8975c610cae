/*
 * Collects the four routing fields of a message head and creates the MessageHead only in build.
 * Each build makes a new head from the current values, so one builder can produce several heads,
 * and a field never set is passed on as null.
 */
package me.torrenor.mobilecg.util;

import com.solrofen.im.generic.MessageHead;

/**
 * Builds the head of a generic message: getInstance() gives a new builder each time.
 */
public class MessageHeadBuilder {

    private String to;
    private String toRegion;
    private String service;
    private String from;

    private MessageHeadBuilder() {
    }

    public static MessageHeadBuilder getInstance() {
        return new MessageHeadBuilder();
    }

    public MessageHeadBuilder setTo(String to) {
        this.to = to;
        return this;
    }

    public MessageHeadBuilder setToRegion(String toRegion) {
        this.toRegion = toRegion;
        return this;
    }

    public MessageHeadBuilder setService(String service) {
        this.service = service;
        return this;
    }

    public MessageHeadBuilder setFrom(String from) {
        this.from = from;
        return this;
    }

    public MessageHead build() {
        MessageHead head = new MessageHead();
        head.setTo(to);
        head.setToRegion(toRegion);
        head.setService(service);
        head.setFrom(from);
        return head;
    }
}
