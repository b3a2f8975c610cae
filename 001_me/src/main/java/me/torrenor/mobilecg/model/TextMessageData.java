/*
 * A one-field bean. The default constructor and setter let the JSON library fill text, and the
 * other constructor builds a body to send.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * Content of a text message, kept as JSON {"text": ...} in the message body.
 */
@KeepAll
public class TextMessageData {
    private String text;

    public TextMessageData() {
    }

    public TextMessageData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
