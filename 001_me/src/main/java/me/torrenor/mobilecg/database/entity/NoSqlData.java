/*
 * ORMLite entity keyed by the key string itself, so createOrUpdate with the same key replaces the
 * earlier value. The expiry is stored beside the value but never checked here: getValue returns
 * the value even after the expiry has passed.
 */
package me.torrenor.mobilecg.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torrenor.mobilecg.KeepAll;

/**
 * A key-value row with an expiry time; the key is the id (DBHandler's queryForId and
 * createOrUpdate), and a value read after its expiry is deleted instead of returned.
 */
@DatabaseTable(tableName = "NoSqlData")
@KeepAll
public class NoSqlData {

    /**
     * With id = true the key is not generated, so every object must be given a key before it is
     * saved.
     */
    @DatabaseField(id = true, columnName = "key")
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    /**
     * The time after which the value no longer counts, on the same clock as Utils.getCurrentTime.
     */
    @DatabaseField(columnName = "expire")
    private long expire;

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public NoSqlData() {
    }

    public NoSqlData(String key, String value, long expire) {
        this.key = key;
        this.value = value;
        this.expire = expire;
    }

    public String getValue() {
        return value;
    }

    public long getExpire() {
        return expire;
    }
}
