/*
 * Holds a level, a name and a message text, with chained setters that each return this so one
 * expression can build a message, and turns it into and out of JSON through the shared JsonHandler
 * instance.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class TextGenericMessage {

    /**
     * The fastjson annotations fix the JSON keys as level, name and message, so renaming a Java
     * field does not change the serialized form.
     */
    @JSONField(name = "level")
    int level;

    @JSONField(name = "name")
    String name;

    @JSONField(name = "message")
    String message;

    public int getLevel() {
        return level;
    }

    public TextGenericMessage setLevel(int level) {
        this.level = level;
        return this;
    }

    public String getName() {
        return name;
    }

    public TextGenericMessage setName(String name) {
        this.name = name;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public TextGenericMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String toJson() {
        return JsonHandler.getInstance().toJson(this);
    }

    public static TextGenericMessage fromJson(String data) {
        return JsonHandler.getInstance().fromJson(data, TextGenericMessage.class);
    }

    @Override
    public String toString() {
        return "TextGenericMessage{" +
                "level=" + level +
                ", name='" + name + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
