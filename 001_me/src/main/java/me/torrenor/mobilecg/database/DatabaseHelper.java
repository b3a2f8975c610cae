/*
 * Opens the SQLite database, through ORMLite, that stores contacts, groups, conversations,
 * messages, users, alarms and key-value records. On a fresh install onCreate builds each entity
 * table. When the stored schema is older than DATABASE_VERSION, the platform calls onUpgrade,
 * which adds two columns to CGUser and fills them from values held by ConfigHandler.
 */
package me.torrenor.mobilecg.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import me.torrenor.mobilecg.database.entity.CGAlarm;
import me.torrenor.mobilecg.database.entity.CGUser;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.NoSqlData;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.Utils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private Context mContext;
    /**
     * Schema version handed to the platform helper; raising it sends existing databases through
     * onUpgrade, so each increase needs a matching branch there.
     */
    public static final int DATABASE_VERSION = 219;

    public static final String DATABASE_NAME = "dudu_chat.db";

    public DatabaseHelper(Context context) {
        // The null argument leaves cursor creation to the default factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Utils.debug("--------begin creating database tables--------");
            // createTableIfNotExists leaves an existing table untouched, so running this block
            // again does not fail on tables already present.
            TableUtils.createTableIfNotExists(connectionSource, DuduContact.class);
            TableUtils.createTableIfNotExists(connectionSource, DuduGroup.class);
            TableUtils.createTableIfNotExists(connectionSource, DuduConversation.class);
            TableUtils.createTableIfNotExists(connectionSource, DuduMessage.class);
            TableUtils.createTableIfNotExists(connectionSource, CGUser.class);
            TableUtils.createTableIfNotExists(connectionSource, CGAlarm.class);
            TableUtils.createTableIfNotExists(connectionSource, DuduGroupContact.class);
            TableUtils.createTableIfNotExists(connectionSource, GroupContactRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, NoSqlData.class);
            Utils.debug("--------end creating database tables--------");
        } catch (SQLException e) {
            Utils.debug("Database onCreate error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Any database older than 219 takes this single migration step; one already at 219 skips
        // it.
        if (oldVersion < 219)
            upgrade_218_219();
    }

    private void upgrade_218_219() {
        try {
            Dao<CGUser, Integer> userDao = getDao(CGUser.class);
            // Columns are added before the updates below, which write appkey and session and would
            // fail on a table without them.
            userDao.executeRaw( "ALTER TABLE `CGUser` ADD COLUMN appkey TEXT DEFAULT null;");
            userDao.executeRaw( "ALTER TABLE `CGUser` ADD COLUMN session TEXT DEFAULT null;");

            ConfigHandler configHandler = ConfigHandler.getInstance_(mContext);
            Utils.debugFormat("update appid: %s", configHandler.getAppId());

            UpdateBuilder<CGUser, Integer> ub = userDao.updateBuilder();
            ub.updateColumnValue("appkey", configHandler.getAppId());
            Where<CGUser, Integer> where = ub.where();
            where.isNull("appkey");
            ub.update();

            // The session is written only when one is stored, and only onto the row whose uid
            // matches the configured uid; other rows keep null.
            if (!TextUtils.isEmpty(configHandler.getSessionId())) {
                ub = userDao.updateBuilder();
                ub.updateColumnValue("session", configHandler.getSessionId());
                where = ub.where();
                where.eq("uid", configHandler.getUid());
                ub.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
