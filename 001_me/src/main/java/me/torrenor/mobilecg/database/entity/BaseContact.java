/*
 * Holds the persisted fields shared by contact records: a generated key, a setting value, user and
 * account strings, extra data, and add and modify times. The string constants equal the column
 * names used by the field annotations, where pid and setting take their field names as columns.
 * getBaseId and isGroup give base defaults, and fitWord supports name search.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class BaseContact implements Serializable {

    public static final int SELECT_STATUS_NO_SELECTED = 0;
    public static final int SELECT_STATUS_SELECTED = 1;
    public static final int SELECT_STATUS_DISABLED = 2;

    public static final String USER = "user";
    public static final String PID = "pid";
    public static final String SETTING = "setting";
    public static final String ACCOUNT = "account";
    public static final String ADD_TIME = "add_time";
    public static final String MODIFY_TIME = "modify_time";
    public static final String EXTRA = "extra";

    @DatabaseField(generatedId = true)
    protected int pid;

    /**
     * Stored in the setting column but named conversation in fastjson input and output.
     */
    @JSONField(name = "conversation")
    @DatabaseField
    protected int setting;

    @DatabaseField(columnName = "user")
    protected String user;

    @JSONField(name = "account")
    @DatabaseField(columnName = "account")
    protected String account;

    @DatabaseField(columnName = "extra")
    protected String extra;

    @DatabaseField(columnName = "add_time")
    protected long addTime;

    @DatabaseField(columnName = "modify_time")
    protected long modifyTime;

    public int getPid() {
        return pid;
    }

    public int getSetting() {
        return setting;
    }

    public String getUser() {
        return user;
    }

    public String getAccount() {
        // Returns an empty string instead of null, so callers can use the account without a null
        // check.
        if (null == account)
            return "";
        return account;
    }

    public long getAddTime() {
        return addTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getBaseId() {
        return null;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isGroup() {
        return false;
    }

    /**
     * Only name is lowercased, so search must already be lowercase: fitWord("Alice", "ali") is
     * true, fitWord("Alice", "Ali") false; a null name never matches.
     */
    boolean fitWord(String name, String search) {
        if (name == null)
            return false;
        return name.toLowerCase().contains(search);
    }
}
