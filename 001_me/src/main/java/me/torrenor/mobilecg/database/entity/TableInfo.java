/*
 * Has no setters and no id field, so it is only read and is matched through the name column.
 * sequence is the highest id handed out so far, for example 5 after five inserts into a new table.
 */
package me.torrenor.mobilecg.database.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torrenor.mobilecg.KeepAll;

/**
 * A row of SQLite's own sqlite_sequence table: the last id handed out for each table whose id is
 * generated (ORMLite's generatedId uses AUTOINCREMENT). DBHandler.getTableSequence reads it by
 * table name; SQLite creates and fills the table, so DatabaseHelper does not.
 */
@DatabaseTable(tableName = "sqlite_sequence")
@KeepAll
public class TableInfo {

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "seq")
    private int sequence;

    public TableInfo() {
    }

    public int getSequence() {
        return sequence;
    }
}
