/*
 * Checks that a DuduMessage stored through the ORMLite DAO of DatabaseHelper comes back unchanged
 * from a query on its conversation id: UUID, message id, conversation type, raw JSON text and the
 * source path inside its extra. Robolectric supplies the application and its database, and the
 * helper is borrowed from OpenHelperManager and handed back after each test.
 */
package me.torrenor.mobilecg.database;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.DuduMessageExtra;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @After
    public void release() {
        // Every getHelper must be balanced by one releaseHelper, or the helper's use count stays
        // raised and it is kept open into the next test.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void storesAMessageAndReadsItBack() throws Exception {
        // The helper as DBHandler gets it: onCreate builds the tables of a new database.
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Dao<DuduMessage, Integer> dao = helper.getDao(DuduMessage.class);

        DuduMessageExtra extra = new DuduMessageExtra();
        // The extra is an object of its own; the last assertion shows its source path survives the
        // round trip through the row.
        extra.setSrcFile("/sdcard/voice.amr");
        dao.create(new DuduMessage().setMsgUUID("u-1").setUser("alice").setSender("alice").setMsgId(42L)
                .setConversationId("bob").setConversationType(ConversationType.USER).setMsgType("text")
                .setMsgRaw("{\"content\":\"hi\"}").setSendTime(1000L).setExtra(extra));

        // Queried by the conversation id column rather than read back by id, so the check also
        // proves that column was written.
        List<DuduMessage> found = dao.queryBuilder().where().eq(DuduMessage.CONVERSATION_ID, "bob").query();
        // One create gives one row; any other size means a lost or doubled insert.
        assertEquals(1, found.size());
        DuduMessage read = found.get(0);
        assertEquals("u-1", read.getMsgUUID());
        assertEquals(42L, read.getMsgId());
        assertEquals(ConversationType.USER, read.getConversationType());
        assertEquals("{\"content\":\"hi\"}", read.getMsgRaw());
        assertEquals("/sdcard/voice.amr", read.getExtra().getSrcFile());
    }
}
