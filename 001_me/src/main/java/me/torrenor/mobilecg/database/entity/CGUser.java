/*
 * ORMLite entity for stored login accounts: a generated pid plus uid, app key, session token,
 * nickname and avatar URL. Query code uses the column-name constants, so a column rename must
 * change them here. Rows come either from ORMLite through the empty constructor or from the full
 * constructor. The full constructor leaves pid at 0 until the database assigns one or setPid
 * copies an existing row's id.
 */
package me.torrenor.mobilecg.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torrenor.mobilecg.KeepAll;

/**
 * A user who logged in on this device, one row per uid and app key. DatabaseHelper's upgrade and
 * DBHandler's queries name the columns "uid", "appkey" and "session".
 */
@DatabaseTable(tableName = "CGUser")
@KeepAll
public class CGUser {

    public static final String UID = "uid";
    public static final String APPKEY = "appkey";
    public static final String SESSION = "session";

    /**
     * Assigned by the database on create; a fresh object holds 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int pid;

    @DatabaseField(columnName = UID)
    private String uid;

    @DatabaseField(columnName = APPKEY)
    private String appkey;

    @DatabaseField(columnName = SESSION)
    private String session;

    @DatabaseField(columnName = "nickname")
    private String nickname;

    @DatabaseField(columnName = "avatar_url")
    private String avatarUrl;

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public CGUser() {
    }

    public CGUser(String uid, String appkey, String session, String nickname, String avatarUrl) {
        this.uid = uid;
        this.appkey = appkey;
        this.session = session;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    public int getPid() {
        return pid;
    }

    /**
     * DBHandler copies the stored row's pid here so that update replaces that row.
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getUid() {
        return uid;
    }

    public String getAppkey() {
        return appkey;
    }

    @Override
    public String toString() {
        // Leaves out the session and the avatar URL, so logging the object does not print the
        // session token.
        return "CGUser{" +
                "pid=" + pid +
                ", uid='" + uid + '\'' +
                ", appkey='" + appkey + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
