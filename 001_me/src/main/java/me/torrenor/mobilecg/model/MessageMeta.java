/*
 * Holds per-message metadata, an entity format code and a client message id, written to JSON under
 * the keys entity_format and cmsgid.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class MessageMeta implements Serializable, Cloneable {
    @JSONField(name = "entity_format")
    int entityFormat;

    @JSONField(name = "cmsgid")
    String cMsgId;

    public int getEntityFormat() {
        return entityFormat;
    }

    public void setEntityFormat(int entityFormat) {
        this.entityFormat = entityFormat;
    }

    public String getcMsgId() {
        return cMsgId;
    }

    public void setcMsgId(String cMsgId) {
        this.cMsgId = cMsgId;
    }

    @Override
    public String toString() {
        return "MessageMeta{" +
                "entityFormat=" + entityFormat +
                ", cMsgId='" + cMsgId + '\'' +
                '}';
    }

    @Override
    public Object clone() {
        try {
            // Makes a shallow copy through Object.clone. The class implements Cloneable, so the
            // catch branch, which returns null, is not reached.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
