package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.HostAction;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IHost;
import me.torrenor.mobilecg.constant.GroupSettingType;
import me.torrenor.mobilecg.constant.SettingType;
import me.torrenor.mobilecg.database.DatabaseHelper;
import me.torrenor.mobilecg.database.entity.CGAlarm;
import me.torrenor.mobilecg.database.entity.CGUser;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduConversation;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.GroupContactType;
import me.torrenor.mobilecg.database.entity.NoSqlData;
import me.torrenor.mobilecg.database.entity.TableInfo;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.IUtils;

import org.json.JSONObject;

public class DBHandler implements IDBHandler {

    RuntimeExceptionDao<DuduContact, Integer> contactDao;
    RuntimeExceptionDao<DuduGroup, Integer> groupDao;
    RuntimeExceptionDao<DuduGroupContact, Integer> groupContactDao;
    RuntimeExceptionDao<GroupContactRecord, Integer> groupContactRecordDao;
    public RuntimeExceptionDao<DuduMessage, Integer> messageDao;
    RuntimeExceptionDao<DuduConversation, Integer> conversationDao;
    RuntimeExceptionDao<TableInfo, Integer> tableDao;
    RuntimeExceptionDao<CGUser, Integer> userDao;
    RuntimeExceptionDao<CGAlarm, Integer> alarmDao;
    RuntimeExceptionDao<NoSqlData, String> nosqlDao;
    IHost hostAction;
    IJsonUtils jsonUtils;
    IGroupCacheManager groupCacheManager;
    IDuduMessageActions duduMessageAction;
    IContactCacheManager contactCacheManager;
    IEventSender eventSender;
    IUserHandler userHandler;
    IUtils utils;
    IConfig configHandler;

    private MessageSumUpdater missCallSum;
    private MessageSumUpdater chatMessageSum;
    private MessageSumUpdater atMeSum;
    private Context context_;
    private static DBHandler instance_;
    private DatabaseHelper databaseHelper_;

    private DBHandler(Context context) {
        Utils.debug("DBHandler init. " + context.getClass().getName());
        context_ = context.getApplicationContext();
    }

    public static DBHandler getInstance_(Context context) {
        if (instance_ == null) {
            return DBHandler.newInstance_(context);
        }
        return instance_;
    }

    public static synchronized DBHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new DBHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        databaseHelper_ = OpenHelperManager.getHelper(context_, DatabaseHelper.class);
        try {
            alarmDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    CGAlarm.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "alarmDao", e);
        }
        try {
            userDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    CGUser.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "userDao", e);
        }
        try {
            groupDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    DuduGroup.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "groupDao", e);
        }
        try {
            messageDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    DuduMessage.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "messageDao", e);
        }
        try {
            nosqlDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    NoSqlData.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "nosqlDao", e);
        }
        try {
            conversationDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    DuduConversation.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "conversationDao", e);
        }
        try {
            contactDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    DuduContact.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "contactDao", e);
        }
        try {
            groupContactRecordDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    GroupContactRecord.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "groupContactRecordDao", e);
        }
        try {
            tableDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    TableInfo.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "tableDao", e);
        }
        try {
            groupContactDao = RuntimeExceptionDao.createDao(databaseHelper_.getConnectionSource(),
                    DuduGroupContact.class);
        } catch (SQLException e) {
            Log.e("DBHandler_", "Could not create DAO " + "groupContactDao", e);
        }
        userHandler = UserHandler.getInstance_(context_);
        afterInject();
    }

    void afterInject() {
        configHandler = ConfigHandler.getInstance_(this.context_);
        duduMessageAction = DuduMessageActions.getInstance_(this.context_, this);
        hostAction = HostAction.getInstance_(this.context_);
        jsonUtils = JsonUtils.getInstance_();
        eventSender = EventSender.getInstance_();
        utils = UtilsImpl.getInstance_(context_);
        contactCacheManager = ContactCacheManager.getInstance_(this.context_);
        groupCacheManager = GroupCacheManager.getInstance_(this.context_);
        missCallSum = new MissCallSum();
        chatMessageSum = new ChatMessageSum();
        atMeSum = new AtMeSum();
    }

    private Object mLock = new Object();

    private MessageSumUpdater getMessageSumUpdater(String messageType) {
        if (messageType.equals("video_call")) {
            return missCallSum;
        } else if (messageType.equals("group_msg_text_at")) {
            return atMeSum;
        } else {
            return chatMessageSum;
        }
    }


    @Override
    public int addCGUser(CGUser user) {
        if (null == user)
            return -1;
        CGUser cgUser = getCGUser(user.getUid(), user.getAppkey());
        if (null == cgUser) {
            cgUser = getCGUser(user.getUid(), null);
            if (cgUser == null) {
                return userDao.create(user);
            }
        }
        user.setPid(cgUser.getPid());
        return updateCGUser(user);
    }

    @Override
    public int addDuduContact(DuduContact duduContact) {
        if (null == duduContact)
            return -1;
        if (duduContact.getDuduUid().equals(configHandler.getUid()))
            return -1;
        duduContact.setUser(configHandler.getUid());
        duduContact.setModifyTime(System.currentTimeMillis());
        synchronized (contactDao) {
            DuduContact data = getDuduContact(duduContact.getDuduUid());
            if (null != data)
                return updateDuduContact(duduContact);
            duduContact.setAddTime(System.currentTimeMillis());
            contactCacheManager.put(duduContact.getDuduUid(), duduContact);
            return contactDao.create(duduContact);
        }
    }

    private int addGroupDuduContact(DuduContact duduContact) {
        if (null == duduContact)
            return -1;
        DuduContact data = getDuduContact(duduContact.getDuduUid());
        if (data == null) {
            duduContact.setUser(configHandler.getUid());
            duduContact.setModifyTime(System.currentTimeMillis());
            duduContact.setAddTime(System.currentTimeMillis());
            duduContact.setPersonType(ContactType.GROUP);
            if (TextUtils.equals(duduContact.getDuduUid(), configHandler.getUid())) {
                duduContact.setAvatarUrl(configHandler.getAvatarUrl());
            }
            return contactDao.create(duduContact);
        }
        return 0;
    }

    private void saveLocalParams(DuduContact destContact, DuduContact srcContent) {
        if (null != srcContent) {
            destContact.setPid(srcContent.getPid());

            if (TextUtils.isEmpty(destContact.getExtra()) && !TextUtils.isEmpty(srcContent.getExtra())) {
                destContact.setExtra(srcContent.getExtra());
            }

            if (destContact.getPersonType() == ContactType.NORMAL) {
                if (srcContent.getPersonType() == ContactType.REQUEST_APPROVE) {
                    destContact.setPersonType(ContactType.REQUEST_APPROVE);
                    destContact.setExtra(srcContent.getExtra());
                }
            } else {
                if (srcContent.isValidDuduFriend()
                        && destContact.getPersonType() == ContactType.REQUEST_SENT) {
                    destContact.setPersonType(ContactType.REQUEST_APPROVE);
                }
            }

            destContact.setAddTime(srcContent.getAddTime());
        }
    }

    @Override
    public int batchAddDuduContacts(final List<DuduContact> datas) {
        if (null == datas)
            return 0;
        try {
            TransactionManager.callInTransaction(contactDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (DuduContact data : datas) {
                                addDuduContact(data);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int addDuduGroup(final DuduGroup duduGroup, final DuduContact[] contacts) {
        if (null == duduGroup)
            return -1;
        try {
            TransactionManager.callInTransaction(messageDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            DuduGroup data = getDuduGroup(duduGroup.getGroupId());
                            duduGroup.setVisible(1);
                            duduGroup.setUser(configHandler.getUid());
                            if (null != data) {
                                duduGroup.setPid(data.getPid());
                                updateDuduGroup(duduGroup);
                            } else {
                                groupDao.create(duduGroup);
                            }

                            updateGroupRecordVisible(duduGroup.getGroupId());
                            groupCacheManager.put(duduGroup.getGroupId(), duduGroup);

                            if (null != contacts) {
                                for (DuduContact contact : contacts) {
                                    addGroupContact(duduGroup, contact, false, "");
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void updateGroupRecordVisible(String groupId) {
        UpdateBuilder<GroupContactRecord, Integer> db =
                groupContactRecordDao.updateBuilder();
        Where<GroupContactRecord, Integer> where = db.where();
        try {
            where.eq("group_id", groupId);
            where.eq("user", configHandler.getUid());
            where.eq("visible", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int addGroupContact(DuduGroup duduGroup, DuduContact contact, boolean isApply, String applyMessage) {
        addGroupDuduContact(contact);
        if (configHandler.getUid().equals(duduGroup.getGroupCreator())) {
            approvedOtherRequest(duduGroup, contact, configHandler.getUid());
        }
        if (contact != null) {
            DuduContact data = getDuduContact(contact.getDuduUid());
            if (data != null) {
                contact.setPid(data.getPid());
            }
        }
        DuduGroupContact groupContact = new DuduGroupContact(duduGroup, contact);
        groupContact.setUser(configHandler.getUid());
        if (contact.getSeq() != 0) {
            groupContact.setInnerId(contact.getSeq());
        }
        groupContact.setInviter(contact.getInviter());
        groupContact.setApplyMessage(applyMessage);
        synchronized (groupContactDao) {
            DuduGroupContact localGroupContact = getGroupContact(duduGroup.getGroupId(), contact);
            if (localGroupContact != null) {
                localGroupContact.setContact(contact);
                localGroupContact.setModifyTime(System.currentTimeMillis());

                if (!TextUtils.isEmpty(contact.getInviter())) {
                    localGroupContact.setInviter(contact.getInviter());
                }
                localGroupContact.setInnerId(contact.getSeq());
                if (localGroupContact.getPersonType() == GroupContactType.DELETE) {
                    if (isApply) {
                        localGroupContact.setPersonType(GroupContactType.NEW_REQUEST);
                    } else {
                        localGroupContact.setPersonType(GroupContactType.NORMAL);
                    }
                }
                return groupContactDao.update(localGroupContact);
            } else {
                if (isApply) {
                    groupContact.setPersonType(GroupContactType.NEW_REQUEST);
                } else {
                    groupContact.setPersonType(GroupContactType.NORMAL);
                }
                groupContact.setContactId(contact.getDuduUid());
                if (contact.getDuduUid().equals(duduGroup.getGroupCreator())) {
                    groupContact.setAddTime(0);
                } else {
                    groupContact.setAddTime(System.currentTimeMillis());
                }
                groupContact.setModifyTime(System.currentTimeMillis());
                try {
                    return groupContactDao.create(groupContact);
                } catch (Exception e) {
                    Utils.debug("e : " + e.getMessage());
                }
                return 0;
            }
        }
    }

    private GroupContactRecord getGroupRecord(String groupId, DuduContact contact, String inviter) {
        if (inviter == null) {
            inviter = "";
        }
        Where<GroupContactRecord, Integer> where =
                groupContactRecordDao.queryBuilder().where();
        try {
            where.eq("user", configHandler.getUid());
            where.eq("group_id", groupId);
            where.eq("contact_id", contact.getDuduUid());
            where.eq("inviter", inviter);
            where.and(4);
            return where.queryForFirst();
        } catch (Exception e) {
            Utils.debugFormat("getGroupRecord e: %s", e.getMessage());
        }
        return null;
    }

    private DuduGroupContact getGroupContact(String groupId, DuduContact contact) {
        Where<DuduGroupContact, Integer> where = groupContactDao.queryBuilder().where();
        try {
            where.eq("user", configHandler.getUid());
            where.eq("group_id", groupId);
            where.eq("contact_id", contact.getDuduUid());
            where.and(3);
            return where.queryForFirst();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public synchronized int addDuduMessage(DuduMessage duduMessage, int setting) {
        if (null == duduMessage)
            return -1;
        duduMessage.setUser(configHandler.getUid());
        DuduMessage oldData = getDuduMessageByMsgidOrUUid(duduMessage.getMsgId(),
                duduMessage.getMsgUUID());
        if (null != oldData) {
            return -1;
        }
        if (TextUtils.isEmpty(duduMessage.getMsgUUID())) {
            duduMessage.setMsgUUID(Utils.getUUID());
        }

        boolean isMine = configHandler.getUid().equals(duduMessage.getSender());
        if (isMine) {
            resetMessageUUIDSeq(duduMessage);
        }
        duduMessage.setOrderSeq(getTableSequence(DuduMessage.class) + 1);
        Utils.debug("saveMessageSeq dbhandler:" + duduMessage.getOrderSeq());
        messageDao.createOrUpdate(duduMessage);
        if (!duduMessage.getConversationId().equals(configHandler.getUid())
                && !duduMessage.getConversationId().equals("99999999999999999999999999999999")) {
            checkConversation(duduMessage.getConversationId(), duduMessage, setting);
        }

        return updateMessageConversation(duduMessage);
    }

    public int updateMessageConversation(DuduMessage duduMessage) {
        boolean isMine = configHandler.getUid().equals(duduMessage.getSender());
        UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                .updateBuilder();
        Where<DuduConversation, Integer> where = ub.where();
        try {
            ub.updateColumnValue("new_msg", duduMessage.getPid());
            ub.updateColumnValue("send_time", duduMessage.getSendTime());
            if (!isMine) {
                ub.updateColumnValue("conversation_name", sqliteEscape(duduMessage.getNickname()));
                ub.updateColumnValue("conversation_avatar", duduMessage.getAvatarUrl());
            }
            ub.updateColumnValue("top_time", duduMessage.getSendTime());
            where.eq("conversation_id", duduMessage.getConversationId());
            where.eq("user", configHandler.getUid());
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            Utils.debug("Add DuduMessage :" + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    public static String sqliteEscape(String keyWord) {
        if(keyWord ==null){
            return null;
        }
        keyWord = keyWord.replace("/", "//");
        keyWord = keyWord.replace("'", "''");
        keyWord = keyWord.replace("[", "/[");
        keyWord = keyWord.replace("]", "/]");
        keyWord = keyWord.replace("%", "/%");
        keyWord = keyWord.replace("&", "/&");
        keyWord = keyWord.replace("_", "/_");
        keyWord = keyWord.replace("(", "/(");
        keyWord = keyWord.replace(")", "/)");
        return keyWord;
    }

    public void resetMessageUUIDSeq(DuduMessage duduMessage) {
        if (duduMessage.isNeedUpdateSeq()) {
            long nextMessageId = getNextMessageSeq(duduMessage.getConversationId());
            int seq = (int) (nextMessageId % 9999L);
            String uuid = duduMessage.getMsgUUID();
            uuid = uuid.replace("-", "");
            NumberFormat format = new DecimalFormat("0000", new DecimalFormatSymbols(
                    Locale.US));
            uuid = uuid + format.format(seq);
            duduMessage.setMsgUUID(uuid);
        }
    }

    @Override
    public synchronized int batchAddDuduMessages(final List<DuduMessage> datas,
                                                 final List<Integer> settings, final boolean needPlusOne) {
        if (null == datas || null == settings)
            return 0;
        try {
            TransactionManager.callInTransaction(messageDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (int i = 0; i < datas.size(); i++) {
                                if (settings.size() <= i)
                                    break;
                                DuduMessage data = datas.get(i);
                                int result = addDuduMessage(data, settings.get(i));
                                if (result != -1) {
                                    if (needPlusOne) {
                                        unReadSumPlus(data.getConversationId(), 1, data.getMsgType());
                                    }
                                    if (data.isAtMyself()) {
                                        unReadSumPlus(data.getConversationId(), 1, "group_msg_text_at");
                                    }
                                }

                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int updateConversation(DuduContact contact) {
        String uid = contact.getDuduUid();
        if (getDuduConversation(uid) != null) {
            String nickname;
            String avatar;
            boolean isTop;
            try {
                nickname = contact.getShowName();
                avatar = contact.getAvatarUrl();
                isTop = SettingType.isTop(contact.getSetting());
                UpdateBuilder<DuduConversation, Integer> ub = conversationDao.updateBuilder();
                Where<DuduConversation, Integer> where = ub.where();

                ub.updateColumnValue("conversation_name", nickname);
                ub.updateColumnValue("conversation_avatar", avatar);
                ub.updateColumnValue("set_top", isTop);
                where.eq("conversation_id", uid);
                where.eq("user", configHandler.getUid());
                where.and(2);
                return ub.update();
            } catch (Exception e) {
                Utils.debug("Update Conversation :" + e.toString());
                e.printStackTrace();
            }
            return -1;
        } else {
            return -1;
        }
    }

    @Override
    public CGUser getCGUser(String uid, String appkey) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        try {
            QueryBuilder<CGUser, Integer> qb = userDao
                    .queryBuilder();
            Where<CGUser, Integer> where = qb.where();
            where.eq("uid", uid);
            if (!TextUtils.isEmpty(appkey)) {
                where.eq("appkey", appkey);
                where.and(2);
            }

            CGUser user = qb.queryForFirst();
            return user;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public List<CGUser> getAllUsers() {
        try {
            QueryBuilder<CGUser, Integer> qb = userDao
                    .queryBuilder();
            List<CGUser> datas = qb.query();
            return datas;
        } catch (SQLException e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public DuduContact getDuduContact(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        Where<DuduContact, Integer> where = contactDao.queryBuilder().where();
        try {
            where.eq("dudu_user_id", uid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            DuduContact data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduContact getDuduContact(String countryCode, String phoneEncoded) {
        if (TextUtils.isEmpty(phoneEncoded) || TextUtils.isEmpty(countryCode)) {
            return null;
        }
        Where<DuduContact, Integer> where = contactDao.queryBuilder().where();
        try {
            where.eq("country_code", countryCode);
            where.eq("number", phoneEncoded);
            where.eq("user", configHandler.getUid());
            where.and(3);
            DuduContact data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduGroupContact getGroupContact(String groupId, String uid) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(uid)) {
            return null;
        }
        Where<DuduGroupContact, Integer> where = groupContactDao
                .queryBuilder().where();
        try {
            where.eq("group_id", groupId);
            where.eq("contact_id", uid);
            where.eq("user", configHandler.getUid());
            where.and(3);
            DuduGroupContact data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduGroupContact getGroupContactByInnerId(String groupId, int innerId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Where<DuduGroupContact, Integer> where = groupContactDao
                .queryBuilder().where();
        try {
            where.eq("group_id", groupId);
            where.eq("seq", innerId);
            where.eq("user", configHandler.getUid());
            where.and(3);
            DuduGroupContact data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public GroupContactRecord getGroupContactRecord(String groupId, String uid, String inviter) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(uid)) {
            return null;
        }
        Where<GroupContactRecord, Integer> where = groupContactRecordDao
                .queryBuilder().where();
        try {
            where.eq("group_id", groupId);
            where.eq("contact_id", uid);
            where.eq("inviter", TextUtils.isEmpty(inviter) ? "" : inviter);
            where.eq("user", configHandler.getUid());
            where.and(4);
            GroupContactRecord data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DuduContact> getAllDuduContact() {
        List<DuduContact> datas = contactDao.queryForAll();
        return datas;
    }

    @Override
    public int addDuduConversation(DuduConversation duduConversation) {
        if (null == duduConversation)
            return -1;
        return conversationDao.create(duduConversation);
    }

    @Override
    public DuduGroup getDuduGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Where<DuduGroup, Integer> where = groupDao.queryBuilder().where();
        try {
            where.eq("v5_id", groupId);
            where.eq("user", configHandler.getUid());
            where.and(2);
            DuduGroup data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isInGroup(DuduGroup group, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        Where<DuduGroupContact, Integer> where = groupContactDao
                .queryBuilder().where();
        try {
            where.eq("contact_id", uid);
            where.eq("group_id", group.getGroupId());
            where.eq("user", configHandler.getUid());
            where.and(3);
            List<DuduGroupContact> contactList = where.query();
            if (contactList == null) {
                return false;
            }
            return contactList.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public List<DuduGroup> getDuduGroups() {
        QueryBuilder<DuduGroup, Integer> qb = groupDao.queryBuilder();
        Where<DuduGroup, Integer> where = qb.where();
        try {
            where.eq("user", configHandler.getUid());
            where.eq("VISIBLE", 1);
            where.and(2);
            return qb.query();
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    @Override
    public List<String> getContactDuduGroupIds(String contactId) {
        List<String> groupIds = new ArrayList<String>();
        try {
            QueryBuilder<DuduGroupContact, Integer> qb = groupContactDao.queryBuilder();
            Where<DuduGroupContact, Integer> where = qb.where();
            where.eq("user", configHandler.getUid());
            where.eq("contact_id", contactId);
            where.and(2);
            List<DuduGroupContact> contacts = qb.query();
            if (contacts != null) {
                for (DuduGroupContact groupContact : contacts) {
                    groupIds.add(groupContact.getGroupId());
                }
            }
        } catch (Exception e) {
            Utils.debugFormat("getDuduGroupsId e: %s", e.getMessage());
        }
        return groupIds;
    }

    @Override
    public List<DuduGroupContact> getContactByGroupId(String groupId, int size) {
        QueryBuilder<DuduGroupContact, Integer> qb = groupContactDao
                .queryBuilder();
        Where<DuduGroupContact, Integer> where = qb.where();
        try {
            GroupContactType[] types = {GroupContactType.NORMAL, GroupContactType.REQUEST_APPROVE};
            where.in("person_type", (Object[]) types);
            where.eq("user", configHandler.getUid());
            where.eq("group_id", groupId);
            where.and(3);
            if (size > 0)
                qb.limit(size);
            qb.orderBy("role", false);
            qb.orderBy("add_time", true);
            return where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getContactsCountByGroupId(String groupId) {
        QueryBuilder<DuduGroupContact, Integer> qb = groupContactDao
                .queryBuilder();
        Where<DuduGroupContact, Integer> where = qb.where();
        try {
            GroupContactType[] types = {GroupContactType.NORMAL, GroupContactType.REQUEST_APPROVE};
            where.in("person_type", (Object[]) types);
            where.eq("user", configHandler.getUid());
            where.eq("group_id", groupId);
            where.and(3);
            qb.setCountOf(true);
            int size = (int) groupContactDao.countOf(qb.prepare());
            return size;
        } catch (Exception e) {
            Utils.debug("e: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public int addApplyContactIntoGroup(final DuduGroup duduGroup, final DuduContact[] contacts) {
        try {
            TransactionManager.callInTransaction(groupContactDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (DuduContact contact : contacts) {
                                addGroupContactRecord(duduGroup, contact, "");
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int addApplyContactRecord(DuduGroup duduGroup, DuduContact contact, String applyMessage) {
        return addGroupContactRecord(duduGroup, contact, applyMessage);
    }

    private int addGroupContactRecord(DuduGroup duduGroup, DuduContact contact, String applyMessage) {
        addGroupDuduContact(contact);
        if (contact != null) {
            DuduContact data = getDuduContact(contact.getDuduUid());
            if (data != null) {
                contact.setPid(data.getPid());
            }
        }
        GroupContactRecord groupContactRecord = new GroupContactRecord(duduGroup, contact,
                contact.getInviter(), applyMessage);
        groupContactRecord.setUser(configHandler.getUid());
        groupContactRecord.setInviter(TextUtils.isEmpty(contact.getInviter()) ? ""
                : contact.getInviter());
        groupContactRecord.setGroupId(duduGroup.getGroupId());
        groupContactRecord.setApplyMessage(applyMessage);
        groupContactRecord.setVisible(1);
        synchronized (groupContactDao) {
            GroupContactRecord localGroupRecord = getGroupRecord(duduGroup.getGroupId(), contact, contact.getInviter());
            if (localGroupRecord != null) {
                localGroupRecord.setContact(contact);
                localGroupRecord.setModifyTime(System.currentTimeMillis());
                localGroupRecord.setApplyMessage(applyMessage);
                localGroupRecord.setVisible(1);
                if (!TextUtils.isEmpty(contact.getInviter())) {
                    localGroupRecord.setInviter(contact.getInviter());
                } else {
                    localGroupRecord.setInviter("");
                }
                if (localGroupRecord.getContactType() == GroupContactType.DELETE) {
                    localGroupRecord.setContactType(GroupContactType.NEW_REQUEST);
                }
                return groupContactRecordDao.update(localGroupRecord);
            } else {
                groupContactRecord.setContactType(GroupContactType.NEW_REQUEST);
                groupContactRecord.setContactId(contact.getDuduUid());
                if (contact.getDuduUid().equals(duduGroup.getGroupCreator())) {
                    groupContactRecord.setAddTime(0);
                } else {
                    groupContactRecord.setAddTime(System.currentTimeMillis());
                }
                groupContactRecord.setModifyTime(System.currentTimeMillis());
                try {
                    return groupContactRecordDao.create(groupContactRecord);
                } catch (Exception e) {
                    Utils.debug("e : " + e.getMessage());
                }
                return 0;
            }
        }
    }

    @Override
    public int approvedApplyRecord(final DuduGroup duduGroup, final DuduContact[] contacts, final String admin,
                                   final String inviter) {
        try {
            TransactionManager.callInTransaction(groupContactRecordDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (DuduContact contact : contacts) {
                                approvedApplyRecord(duduGroup, contact, admin, inviter);
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int approvedApplyRecord(DuduGroup duduGroup, DuduContact contact, String admin, String inviter) {
        approvedOtherRequest(duduGroup, contact, admin);

        UpdateBuilder<GroupContactRecord, Integer> db =
                groupContactRecordDao.updateBuilder();
        Where<GroupContactRecord, Integer> where = db.where();
        try {
            db.updateColumnValue("approved", admin);
            db.updateColumnValue("person_type", GroupContactType.REQUEST_APPROVE);
            where.eq("group_id", duduGroup.getGroupId());
            where.eq("contact_id", contact.getDuduUid());
            where.eq("inviter", TextUtils.isEmpty(inviter) ? "" : inviter);
            where.eq("user", configHandler.getUid());
            where.and(4);
            return db.update();
        } catch (Exception e) {
            Utils.debug("e : " + e.getMessage());
        }
        return 0;
    }

    @Override
    public int approvedApplyRecord(GroupContactRecord groupContactRecord) {
        try {
            groupContactRecord.setContactType(GroupContactType.REQUEST_APPROVE);
            return groupContactRecordDao.update(groupContactRecord);
        } catch (Exception e) {
            Utils.debug("e : " + e.getMessage());
        }
        return 0;
    }

    private int approvedOtherRequest(DuduGroup duduGroup, final DuduContact contact, String admin) {
        UpdateBuilder<GroupContactRecord, Integer> db =
                groupContactRecordDao.updateBuilder();
        Where<GroupContactRecord, Integer> where = db.where();
        try {
            db.updateColumnValue("approved", admin);
            db.updateColumnValue("person_type",
                    GroupContactType.REQUEST_APPROVE_BY_OTHER);
            where.eq("group_id", duduGroup.getGroupId());
            where.eq("contact_id", contact.getDuduUid());
            where.eq("user", configHandler.getUid());
            where.ne("person_type", GroupContactType.REQUEST_APPROVE);
            where.and(4);
            return db.update();
        } catch (Exception e) {
            Utils.debug("e : " + e.getMessage());
        }
        return 0;
    }

    @Override
    public int addContactIntoGroup(DuduGroup duduGroup, final DuduContact[] contacts) {
        // insert in transactions of at most 10 contacts, pausing between batches
        for (int start = 0; start < contacts.length; ) {
            int batchLength = (contacts.length - start > 10) ? 10 : contacts.length - start;
            batchAddContactsIntoGroup(duduGroup, contacts, start, batchLength);
            start += batchLength;
            Utils.sleep(100);
        }

        return 0;
    }

    private void batchAddContactsIntoGroup(final DuduGroup group, final DuduContact[] contacts,
                                           final int start, final int length) {
        try {
            TransactionManager.callInTransaction(groupContactDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (int i = start; i < start + length; i++) {
                                addGroupContact(group, contacts[i], false, "");
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int updateGroupContactInfo(String groupId, DuduGroupContact groupContact,
                                      GroupContactType groupContactType) {
        int rlt = 0;
        if (groupContact == null) {
            return rlt;
        }
        DuduGroupContact oldGroupContact = getGroupContact(groupId, groupContact.getContact());
        if (oldGroupContact != null) {
            oldGroupContact.setPersonType(groupContactType);
            oldGroupContact.setInnerId(groupContact.getInnerId());
            try {
                rlt = groupContactDao.update(oldGroupContact);
            } catch (Exception e) {
                Utils.debug("updateDuduContact exception : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // contact is not in group
            DuduGroup duduGroup = getDuduGroup(groupId);
            addGroupContact(duduGroup, groupContact.getContact(), false, "");
        }
        return rlt;
    }

    @Override
    public int removeContactFromGroup(final String groupId, final DuduContact[] contacts) {
        try {
            TransactionManager.callInTransaction(groupContactDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (DuduContact contact : contacts) {
                                deleteOneContactFromGroup(groupId, contact.getDuduUid());
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int removeContactFromGroup(String groupId, String contactUid) {
        return deleteOneContactFromGroup(groupId, contactUid);
    }

    private int deleteOneContactFromGroup(String groupId, String contactUid) {
        int ret = 0;
        if (TextUtils.isEmpty(groupId)) {
            return ret;
        }
        deleteGroupContactRecord(groupId, contactUid);
        DeleteBuilder<DuduGroupContact, Integer> db =
                groupContactDao.deleteBuilder();
        Where<DuduGroupContact, Integer> where = db.where();
        try {
            where.eq("group_id", groupId);
            where.eq("contact_id", contactUid);
            where.eq("user", configHandler.getUid());
            where.and(3);
            ret = db.delete();
        } catch (Exception e) {
            Utils.debug("deleteOneContact : " + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    private int deleteGroupContactRecord(String groupId, String contactUid) {
        DeleteBuilder<GroupContactRecord, Integer> db =
                groupContactRecordDao.deleteBuilder();
        Where<GroupContactRecord, Integer> where = db.where();
        try {
            where.eq("group_id", groupId);
            where.eq("contact_id", contactUid);
            where.eq("user", configHandler.getUid());
            where.and(3);
            return db.delete();
        } catch (Exception e) {
            Utils.debug("deleteGroupContactRecord : " + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public DuduMessage getDuduMessageByMsgUUID(String msg_uuid) {
        Where<DuduMessage, Integer> where = messageDao.queryBuilder().where();
        try {
            where.eq("msg_uuid", msg_uuid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            DuduMessage data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduMessage getDuduMessageByMsgId(long msg_id) {
        Where<DuduMessage, Integer> where = messageDao.queryBuilder().where();
        try {
            where.eq("msg_id", msg_id);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return where.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduMessage getDuduMessageByMsgidOrUUid(long msg_id, String msgUUid) {
        Where<DuduMessage, Integer> where = messageDao.queryBuilder().where();
        try {
            where.and(
                    where.eq("user", configHandler.getUid()),
                    where.or(where.eq("msg_id", msg_id),
                            where.eq("msg_uuid", msgUUid)));
            DuduMessage data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DuduMessage> getUnsendDuduMessages() {
        try {
            Where<DuduMessage, Integer> where = messageDao.queryBuilder().where();
            where.eq("msg_status", -1);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return where.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DuduMessage getDuduMessageLatest(String uid) {
        DuduMessage data = null;
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        QueryBuilder<DuduMessage, Integer> qb = messageDao.queryBuilder();
        try {
            Where<DuduMessage, Integer> where = qb.where();
            where.eq("conversation_id", uid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            qb.orderBy("order_seq", false);
            data = qb.queryForFirst();
        } catch (Exception e) {
            Utils.debug("getDuduMessageLatest : " + e.toString());
            e.printStackTrace();
            return null;
        }
        return data;
    }

    @Override
    public DuduConversation getDuduConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }
        Where<DuduConversation, Integer> where = conversationDao
                .queryBuilder().where();
        try {
            where.eq("conversation_id", cid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            DuduConversation data = where.queryForFirst();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DuduContact> getDuduContacts(String keyword) {

        if (TextUtils.isEmpty(keyword)) {
            QueryBuilder<DuduContact, Integer> qb = contactDao
                    .queryBuilder();
            Where<DuduContact, Integer> where = qb.where();
            try {
                where.ne("person_type", ContactType.STRANGER);
                where.ne("person_type", ContactType.DELETE);
                where.eq("user", configHandler.getUid());
                where.and(3);
                qb.orderBy("pinyin", true);
                List<DuduContact> datas = where.query();
                return datas;
            } catch (Exception e) {
                Utils.debug("getDuduContacts 1 : " + e.toString());
            }
        }

        QueryBuilder<DuduContact, Integer> qb = contactDao
                .queryBuilder();
        Where<DuduContact, Integer> where = qb.where();
        try {
            where.like("number", "%" + keyword + "%");
            where.like("dudu_nickname",
                    "%" + keyword.toLowerCase(Locale.ENGLISH) + "%");
            where.like("dudu_nickname",
                    "%" + keyword.toUpperCase(Locale.ENGLISH) + "%");
            where.like("pinyin",
                    "%" + keyword.toLowerCase(Locale.ENGLISH) + "%");
            where.like("pinyin",
                    "%" + keyword.toUpperCase(Locale.ENGLISH) + "%");
            where.like("remark",
                    "%" + keyword.toLowerCase(Locale.ENGLISH) + "%");
            where.like("remark",
                    "%" + keyword.toUpperCase(Locale.ENGLISH) + "%");
            where.like("remark_nickname",
                    "%" + keyword.toLowerCase(Locale.ENGLISH) + "%");
            where.like("remark_nickname",
                    "%" + keyword.toUpperCase(Locale.ENGLISH) + "%");
            where.or(9);
            where.eq("person_type", ContactType.NORMAL);
            where.eq("person_type", ContactType.REQUEST_APPROVE);
            where.eq("person_type", ContactType.SYSTEM);
            where.eq("user", configHandler.getUid());
            where.and(4);
            qb.orderBy("pinyin", true);
            List<DuduContact> datas = where.query();
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
            Utils.debug("getDuduContacts 2 : " + e.toString());
        }
        return null;
    }

    @Override
    public List<DuduContact> getDuduContacts() {
        try {
            QueryBuilder<DuduContact, Integer> qb = contactDao
                    .queryBuilder();
            Where<DuduContact, Integer> where = qb.where();
            where.eq("user", configHandler.getUid());
            where.ne("person_type", ContactType.DELETE);
            where.ne("person_type", ContactType.GROUP);
            where.and(3);
            List<DuduContact> datas = where.query();
            return datas;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public List<DuduMessage> getDuduMessages(String conversationId, long messageId, long size) {
        QueryBuilder<DuduMessage, Integer> qb = messageDao.queryBuilder();
        Where<DuduMessage, Integer> where = qb.where();
        try {
            where.eq("conversation_id", conversationId);
            where.eq("user", configHandler.getUid());
            where.lt("pid", messageId);
            where.and(3);
            qb.limit(size);
            qb.orderBy("order_seq", false);
            List<DuduMessage> datas = qb.query();
            return datas;
        } catch (Exception e) {
            Utils.debug("getDuduMessages : " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DuduMessage> getDuduMessagesOnlyImage(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        QueryBuilder<DuduMessage, Integer> qb = messageDao.queryBuilder();
        Where<DuduMessage, Integer> where
                = qb.where();
        try {
            where.eq("conversation_id", uid);
            where.eq("msg_type", "picurl");
            where.eq("user", configHandler.getUid());
            where.and(3);
            qb.orderBy("send_time", true);
            List<DuduMessage> datas = where.query();
            return datas;
        } catch (Exception e) {
            Utils.debug("getDududMessagesOnlyImage : " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DuduConversation> getDuduConversations() {
        try {
            QueryBuilder<DuduConversation, Integer> qb = conversationDao
                    .queryBuilder();
            Where<DuduConversation, Integer> where = qb.where();
            where.eq("user", configHandler.getUid());
            where.and();
            where.ne("setting", 1);
            qb.orderBy("send_time", false);
            List<DuduConversation> datas = qb.query();
            return datas;
        } catch (Exception e) {
            Utils.debug("getDuduConversations : " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int deleteConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return 0;
        }
        DeleteBuilder<DuduConversation, Integer> db = conversationDao
                .deleteBuilder();
        Where<DuduConversation, Integer> where = db.where();
        try {
            where.eq("conversation_id", cid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return db.delete();
        } catch (Exception e) {
            Utils.debug("deleteConversation : " + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int deleteOneContact(String uid) {
        int ret = 0;
        if (TextUtils.isEmpty(uid)) {
            return ret;
        }
        userHandler.getUserInfo(uid);
        UpdateBuilder<DuduContact, Integer> db = contactDao
                .updateBuilder();
        Where<DuduContact, Integer> where = db.where();
        try {
            db.updateColumnValue("person_type", ContactType.DELETE);
            db.updateColumnValue("remark_nickname", "");
            where.eq("dudu_user_id", uid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            ret = db.update();
            if (ret > 0) {
                clearConversationById(uid);
                contactCacheManager.remove(uid);
            }
        } catch (Exception e) {
            Utils.debug("deleteOneContact : " + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int removeOneContact(DuduContact contact) {
        int ret = 0;
        if (contact == null) {
            return ret;
        }
        DeleteBuilder<DuduContact, Integer> db = contactDao.deleteBuilder();
        Where<DuduContact, Integer> where = db.where();
        try {
            where.eq("dudu_user_id", contact.getDuduUid());
            where.eq("user", configHandler.getUid());
            where.and(2);
            ret = db.delete();
            if (ret > 0) {
                clearConversationById(contact.getDuduUid());
                contactCacheManager.remove(contact.getDuduUid());
            }
        } catch (Exception e) {
            Utils.debug("deleteOneContact : " + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int deleteOneGroup(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }
        Utils.debugFormat("DBHandler deleteOneGroup groupId %s", groupId);
        try {
            TransactionManager.callInTransaction(messageDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            clearConversationById(groupId);
                            removeGroupContacts(groupId);
                            removeGroupContactRecords(groupId);
                            deleteGroupById(groupId);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int removeGroupContacts(String groupId) {
        DeleteBuilder<DuduGroupContact, Integer> db = groupContactDao
                .deleteBuilder();
        Where<DuduGroupContact, Integer> where = db.where();
        try {
            where.eq("group_id", groupId);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return db.delete();
        } catch (Exception e) {
            Utils.debug("deleteOneGroup : " + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    private int removeGroupContactRecords(String groupId) {
        DeleteBuilder<GroupContactRecord, Integer> db = groupContactRecordDao
                .deleteBuilder();
        Where<GroupContactRecord, Integer> where = db.where();
        try {
            where.eq("group_id", groupId);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return db.delete();
        } catch (Exception e) {
            Utils.debugFormat("removeGroupContactRecord  : %s", e.getMessage());
        }
        return 0;
    }

    private int deleteGroupById(String groupId) {
        groupCacheManager.remove(groupId);
        DeleteBuilder<DuduGroup, Integer> db = groupDao.deleteBuilder();
        Where<DuduGroup, Integer> where = db.where();
        try {
            where.eq("v5_id", groupId);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return db.delete();
        } catch (Exception e) {
            Utils.debug("deleteOneGroup : " + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int deleteConversationMessages(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        return clearConversationById(uid);
    }

    private int clearConversationById(String uid) {
        DeleteBuilder<DuduMessage, Integer> db1 = messageDao
                .deleteBuilder();
        DeleteBuilder<DuduConversation, Integer> db2 = conversationDao
                .deleteBuilder();
        Where<DuduMessage, Integer> where1 = db1.where();
        Where<DuduConversation, Integer> where2 = db2.where();
        int rst = -1;
        try {
            where1.eq("conversation_id", uid);
            where1.eq("user", configHandler.getUid());
            where1.and(2);
            where2.eq("conversation_id", uid);
            where2.eq("user", configHandler.getUid());
            where2.and(2);
            db1.delete();
            rst = db2.delete();
        } catch (Exception e) {
            Utils.debug("deleteConversationMessages : " + e.toString());
            e.printStackTrace();
        }
        return rst;
    }

    @Override
    public DuduContact getDuduContactByMobile(String code, String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        QueryBuilder<DuduContact, Integer> qb = contactDao
                .queryBuilder();
        Where<DuduContact, Integer> where = qb.where();
        try {
            where.eq("number", mobile);
            where.eq("country_code", code);
            where.eq("user", configHandler.getUid());
            where.and(3);
            return where.queryForFirst();
        } catch (Exception e) {
            Utils.debug("getDuduContactByMobile : " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getNewRequestNumber() {
        int contactCount = getContactNewRequestNumber();
        int groupCount = getGroupNewRequestNumber();
        return contactCount + groupCount;
    }

    private int getContactNewRequestNumber() {
        QueryBuilder<DuduContact, Integer> qb = contactDao
                .queryBuilder();
        try {
            Where<DuduContact, Integer> where = qb.where();
            where.eq("person_type",
                    ContactType.NEW_REQUEST);
            where.eq("user", configHandler.getUid());
            where.and(2);
            List<DuduContact> contacts = qb.query();
            if (contacts == null) {
                return 0;
            }
            return contacts.size();
        } catch (Exception e) {
            Utils.debug("getNewRequestNumber error : " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    private int getGroupNewRequestNumber() {
        QueryBuilder<GroupContactRecord, Integer> qb =
                groupContactRecordDao
                        .queryBuilder();
        try {
            Where<GroupContactRecord, Integer> where = qb.where();
            where.eq("person_type", GroupContactType.NEW_REQUEST);
            where.eq("user", configHandler.getUid());
            where.and(2);
            List<GroupContactRecord> groupContacts = qb.query();
            if (groupContacts == null) {
                return 0;
            }
            return groupContacts.size();
        } catch (Exception e) {
            Utils.debug("getNewRequestNumber error : " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int updateDuduMessage(DuduMessage message) {
        if (null == message)
            return -1;
        return messageDao.update(message);
    }

    @Override
    public int updateDuduConversation(String cid, DuduMessage message) {
        int pid = null == message ? -1 : message.getPid();
        long sendTime = null == message ? System.currentTimeMillis() : message
                .getSendTime();
        UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                .updateBuilder();
        Where<DuduConversation, Integer> where = ub.where();
        try {
            ub.updateColumnValue("new_msg", pid);
            ub.updateColumnValue("send_time", sendTime);
            ub.updateColumnValue("top_time", sendTime);
            where.eq("conversation_id", cid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            Utils.debug("updateDuduConversation error : " + e.getMessage());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int updateMessageIdAndStatus(String msg_uuid, long uuid,
                                        long timestamp,int status) {
        UpdateBuilder<DuduMessage, Integer> ub = messageDao
                .updateBuilder();
        Where<DuduMessage, Integer> where = ub.where();
        try {
            ub.updateColumnValue("msg_id", uuid);
            ub.updateColumnValue("msg_status", status);
            where.eq("msg_uuid", msg_uuid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            Utils.debug("updateMessageId : " + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int updateMessageStatus(long uuid, int status, long timestamp) {
        UpdateBuilder<DuduMessage, Integer> ub = messageDao
                .updateBuilder();
        Where<DuduMessage, Integer> where = ub.where();
        try {
            ub.updateColumnValue("msg_status", status);
            where.eq("msg_id", uuid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            Utils.debug("updateMessageStatus : " + e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int unReadSumPlus(String conversationId, int count, String messageType) {
        if (TextUtils.isEmpty(conversationId)) {
            return -1;
        }
        MessageSumUpdater updater = getMessageSumUpdater(messageType);
        int newCount = updater.getUnread(conversationId) + 1;
        return unReadSumChange(conversationId, newCount, messageType);
    }

    private int unReadSumChange(String conversationId, int sum, String messageType) {
        if (TextUtils.isEmpty(conversationId)) {
            return -1;
        }
        MessageSumUpdater updater = getMessageSumUpdater(messageType);
        int rlt = updater.updateUnread(conversationId, sum);

        return rlt;
    }

    @Override
    public int getUnReadSum(String conversationId, String messageType) {
        MessageSumUpdater updater = getMessageSumUpdater(messageType);
        return updater.getUnread(conversationId);
    }

    @Override
    public int cleanUnread(String uid) {
        int ret = 0;
        if (Utils.isNull(uid)) {
            return ret;
        }
        UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                .updateBuilder();
        Where<DuduConversation, Integer> where = ub.where();
        try {
            ub.updateColumnValue("unread_count", 0);
            ub.updateColumnValue("miss_call_count", 0);
            ub.updateColumnValue("at_me_count", 0);
            where.eq("conversation_id", uid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            ret = ub.update();
        } catch (Exception e) {
            Utils.debugFormat("cleanUnread : %s", e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int cleanDestroyedMsg() {
        int ret = -1;
        DeleteBuilder<DuduMessage, Integer> db = messageDao.deleteBuilder();
        Where<DuduMessage, Integer> where = db.where();
        try {
            where.eq("msg_status", -2);
            ret = db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int getUnReadSumAll(String conversationId) {
        QueryBuilder<DuduConversation, Integer> qb = conversationDao.queryBuilder();
        Where<DuduConversation, Integer> where = qb.where();
        try {
            where.eq("user", configHandler.getUid());
            where.eq("conversation_id", conversationId);
            where.and(2);
            List<DuduConversation> datas = qb.query();
            int sum = 0;
            for (DuduConversation data : datas) {
                sum = sum + data.getUnreadCount();
                sum = sum + data.getMissCallCount();
            }
            return sum;
        } catch (Exception e) {
            Utils.debug("getUnReadSumAll error : " + e.getMessage());
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getUnReadSumAll() {
        try {
            String tableName = DatabaseTableConfig.extractTableName(DuduConversation.class);
            StringBuffer sql = new StringBuffer();
            sql.append("select sum(");
            sql.append("unread_count");
            sql.append(")+sum(");
            sql.append("miss_call_count");
            sql.append(")+sum(");
            sql.append("game_invite_count");
            sql.append(") from ");
            sql.append(tableName);
            sql.append(" where ");
            sql.append("no_disturb");
            sql.append("=0 and user=?");
            GenericRawResults<Object[]> qb = conversationDao
                    .queryRaw(sql.toString(), new DataType[]{DataType.INTEGER},
                            new String[]{configHandler.getUid()});
            int sum = (Integer) qb.getFirstResult()[0];
            return sum;
        } catch (Exception e) {
            Utils.debug("getUnReadSumAll error : " + e.getMessage());
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public String getUnSavedMessage(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return "";
        }
        Where<DuduConversation, Integer> where = conversationDao
                .queryBuilder().where();
        try {
            where.eq("conversation_id", cid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            DuduConversation data = where.queryForFirst();
            return null == data ? "" : data
                    .getUnsendMessage();
        } catch (Exception e) {
            Utils.debug("getUnSavedMessage error : " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public int addUnSavedMessage(String cid, String msg) {
        if (TextUtils.isEmpty(cid)) {
            return -1;
        }
        UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                .updateBuilder();
        Where<DuduConversation, Integer> where = ub.where();
        try {
            ub.updateColumnValue("unsend_msg", msg);
            where.eq("conversation_id", cid);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            Utils.debug("addUnSavedMessage : " + e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int deleteOneMessage(long msg_id, long timestamp) {
        DeleteBuilder<DuduMessage, Integer> db = messageDao.deleteBuilder();
        Where<DuduMessage, Integer> where = db.where();
        try {
            where.eq("msg_id", msg_id);
            where.eq("send_time", timestamp);
            where.eq("user", configHandler.getUid());
            where.and(3);
            return db.delete();
        } catch (Exception e) {
            Utils.debug("deleteOneMessage : " + e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    private int checkConversation(String cid, DuduMessage message, int setting) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return -1;
        }
        synchronized (mLock) {
            Utils.debug("checkConversation ");
            DuduConversation data = getDuduConversation(cid);
            if (null == data) {
                DuduConversation temp = new DuduConversation()
                        .setConversationId(cid)
                        .setUser(configHandler.getUid())
                        .setConversationName(
                                isGroup(cid) ? getNicknameInGroup(cid)
                                        : getNicknameInContact(cid))
                        .setConversationAvatar(
                                isGroup(cid) ? getAvatarInGroup(cid)
                                        : getAvatarInContact(cid))
                        .setUnreadCount(0).setNewMessage(message)
                        .setUnsendMessage("")
                        .setTop(SettingType.isTop(setting))
                        .setNoDisturb(isGroup(cid) ? GroupSettingType.isNotDisturb(setting) : false)
                        .setConversationType(message.getConversationType())
                        .setSendTime(System.currentTimeMillis())
                        .setExtra(getAddExtraString(message))
                        .setSetting(0);
                return addDuduConversation(temp);
            }
            return -1;
        }
    }

    private String getAddExtraString(DuduMessage message) {

        try {
            JSONObject msgObject = new JSONObject(message.getMsgRaw());
            int bubbleCount = jsonUtils.getInt(msgObject, "bubble_count");
            JSONObject jsonObject = new JSONObject();
            if (message.getSender().equals(configHandler.getUid())) {
                jsonObject.put("bubble_my", bubbleCount);
                jsonObject.put("temp_bubble_my", bubbleCount);
                jsonObject.put("bubble_other", 0);
            } else {
                jsonObject.put("bubble_my", 0);
                jsonObject.put("temp_bubble_my", 0);
                jsonObject.put("bubble_other", bubbleCount);
            }

            return jsonObject.toString();
        } catch (Exception e) {
            Utils.debug("getAddExtraString error : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int updateCGUser(CGUser user) {
        if (null == user)
            return -1;
        try {
            return userDao.update(user);
        } catch (Exception e) {
            Utils.debug("updateCGUser exception : " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int updateDuduContact(DuduContact duduContact) {
        if (null == duduContact)
            return -1;
        int rlt = -1;

        duduContact.setUser(configHandler.getUid());

        DuduContact localContact = getDuduContact(duduContact.getDuduUid());
        if (localContact != null) {
            saveLocalParams(duduContact, localContact);
            if (TextUtils.isEmpty(duduContact.getRemark())) {
                duduContact.setRemark(localContact.getRemark());
            }
        }
        updateConversation(duduContact);
        duduContact.setModifyTime(System.currentTimeMillis());
        contactCacheManager.put(duduContact.getDuduUid(), duduContact);
        try {
            rlt = contactDao.update(duduContact);
        } catch (Exception e) {
            Utils.debug("updateDuduContact exception : " + e.getMessage());
            e.printStackTrace();
        }
        return rlt;
    }


    @Override
    public int batchUpdateDuduContacts(final List<DuduContact> datas) {
        if (null == datas)
            return 0;
        try {
            TransactionManager.callInTransaction(contactDao.getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (DuduContact data : datas) {
                                updateDuduContact(data);
                            }
                            return null;
                        }
                    }
            );
        } catch (Exception e) {
            Utils.debug("batchUpdateDuduContacts error : " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int updateDuduGroup(DuduGroup duduGroup) {
        if (null == duduGroup)
            return -1;
        groupCacheManager.put(duduGroup.getGroupId(), duduGroup);
        Utils.debugFormat("updateDuduGroup visible %d", duduGroup.getVisible());
        return groupDao.update(duduGroup);
    }

    @Override
    public int updateDuduGroupContactStatus(String groupId, boolean needSyncWithServer) {
        if (TextUtils.isEmpty(groupId)) {
            return 0;
        }
        UpdateBuilder<DuduGroup, Integer> updateBuilder = groupDao.updateBuilder();
        Where<DuduGroup, Integer> where = updateBuilder.where();
        try {
            where.eq("user", configHandler.getUid());
            where.eq("v5_id", groupId);
            where.and(2);
            updateBuilder.updateColumnValue("is_loadcontacts", needSyncWithServer);
            return updateBuilder.update();
        } catch (Exception e) {
            Utils.debug("updateDuduGroupContactStatus error : " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }


    @Override
    public boolean isGroup(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return false;
        }

        return null != getDuduGroup(cid);
    }

    @Override
    public boolean isMyFriend(DuduContact contact) {
        if (contact == null) {
            return false;
        }
        if (SettingType.isBlack(contact.getSetting())) {
            return false;
        }
        return contact.getPersonType() == ContactType.NORMAL
                || contact.getPersonType() == ContactType.REQUEST_APPROVE
                || contact.getPersonType() == ContactType.SYSTEM;
    }

    @Override
    public String getNicknameInContact(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return "";
        }
        DuduContact data = userHandler.getUserInfo(uid);
        if (null == data)
            return "";
        return data.getShowName();
    }

    @Override
    public String getNicknameInGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return "";
        }
        DuduGroup data = getDuduGroup(groupId);
        if (null == data)
            return "";

        return data.getGroupName();
    }

    @Override
    public String getAvatarInContact(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return hostAction.getHostUrl() + "/api/avatar/default";
        }
        DuduContact data = userHandler.getUserInfo(uid);
        if (null == data)
            return hostAction.getHostUrl() + "/api/avatar/default";
        return data.getAvatarUrl();
    }

    @Override
    public String getAvatarInGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return hostAction.getHostUrl() + "/api/avatar/default";
        }
        DuduGroup data = getDuduGroup(groupId);
        if (null == data)
            return hostAction.getHostUrl() + "/api/avatar/default";

        return data.getAvatarUrl();
    }

    @Override
    public int markDuduGroupsAsDelete() {
        UpdateBuilder<DuduGroup, Integer> updateBuilder = groupDao.updateBuilder();
        Where<DuduGroup, Integer> where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("VISIBLE", 0);
            where.eq("user", configHandler.getUid());
            return updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        markDuduGroupRecordAsDelete();
        return 0;
    }

    private void markDuduGroupRecordAsDelete() {
        UpdateBuilder<GroupContactRecord, Integer> updateBuilder =
                groupContactRecordDao.updateBuilder();
        Where<GroupContactRecord, Integer> where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("VISIBLE", 0);
            where.eq("user", configHandler.getUid());
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int markDuduContactsAsDelete() {
        UpdateBuilder<DuduContact, Integer> ub = contactDao
                .updateBuilder();
        Where<DuduContact, Integer> where = ub.where();
        try {
            ub.updateColumnValue("person_type", ContactType.DELETE);
            where.eq("user", configHandler.getUid());
            where.eq("is_local", false);
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int markGroupMembersAsDelete(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }
        UpdateBuilder<DuduGroupContact, Integer> ub = groupContactDao
                .updateBuilder();
        Where<DuduGroupContact, Integer> where = ub.where();
        try {
            ub.updateColumnValue("person_type",
                    GroupContactType.DELETE);
            where.eq("user", configHandler.getUid());
            where.eq("group_id", groupId);
            where.and(2);
            return ub.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int clearDuduContacts() {
        try {
            return contactDao.executeRawNoArgs("delete from DuduContact");
        } catch (Exception e) {
            Utils.debug("clearDuduContacts exception : " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int clearDuduGroups() {
        try {
            groupDao.executeRawNoArgs("delete from DuduGroup");
            groupContactDao.executeRawNoArgs("delete from DuduGroupContact");
        } catch (Exception e) {
            Utils.debug("clearDuduGroups exception : " + e.getMessage());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int clearDuduConversations() {
        try {
            return conversationDao
                    .executeRawNoArgs("delete from DuduConversation");
        } catch (Exception e) {
            Utils.debug("clearDuduConversations exception : " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int clearDuduMessages() {
        try {
            return messageDao.executeRawNoArgs("delete from DuduMessage");
        } catch (Exception e) {
            Utils.debug("clearDuduMessages exception : " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int clearCGUser() {
        try {
            return userDao.executeRawNoArgs("delete from CGUser");
        } catch (Exception e) {
            Utils.debug("clearCGUser exception : " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int clearAllData() {
        clearDuduContacts();
        clearDuduGroups();
        clearDuduConversations();
        clearDuduMessages();
        clearCGUser();
        return 0;
    }

    @Override
    public int getTableSequence(Class<?> c) {
        List<TableInfo> info = tableDao.queryForEq("name", c.getSimpleName());
        if (info != null && info.size() > 0) {
            return info.get(0).getSequence();
        }
        return 0;
    }

    @Override
    public DuduMessage getDuduMessageByRoomId(String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return null;
        }
        Where<DuduMessage, Integer> where = messageDao.queryBuilder().where();
        try {
            where.eq("room_id", roomId);
            where.eq("user", configHandler.getUid());
            where.and(2);
            return where.queryForFirst();
        } catch (Exception e) {
            Utils.debug("getDuduMessageByRoomId error : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getNextMessageSeq(String contactId) {
        long ret = 0;
        DuduContact contact = getDuduContact(contactId);
        if (contact != null) {
            ret = contact.getMessageSeq();
            contact.setMessageSeq(contact.getMessageSeq() + 1);
            contactDao.update(contact);
        }

        return ret;
    }

    @Override
    public int addOneAlarm(CGAlarm alarm) {
        if (null == alarm)
            return -1;
        try {
            return alarmDao.create(alarm);
        } catch (Exception e) {
            Utils.debug("addOneAlarm error : " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public List<CGAlarm> getAllAlarms() {
        try {
            return alarmDao.queryForAll();
        } catch (Exception e) {
            Utils.debug("getAllAlarms error : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int clearAlarms() {
        try {
            return contactDao.executeRawNoArgs("delete from CGAlarm");
        } catch (Exception e) {
            Utils.debug("clearAlarms exception : " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getNosqlValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            NoSqlData data = nosqlDao.queryForId(key);
            if (data == null)
                return null;
            if (utils.getCurrentTime() < data.getExpire()) {
                return data.getValue();
            } else {
                nosqlDao.delete(data);
            }
        } catch (Exception e) {
            Utils.debug("getNosqlValue error : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeNosqlValue(String key, String value, long expire) {
        if (TextUtils.isEmpty(key)) return;
        try {
            nosqlDao.createOrUpdate(new NoSqlData(key, value, utils.getCurrentTime() + expire));
        } catch (Exception e) {
            Utils.debug("writeNosqlValue error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public interface MessageSumUpdater {
        int getUnread(String conversationId);

        int updateUnread(String conversationId, int newCount);
    }


    public class ChatMessageSum implements MessageSumUpdater {

        @Override
        public int getUnread(String conversationId) {
            DuduConversation conv = getDuduConversation(conversationId);
            if (conv != null) {
                return conv.getUnreadCount();
            }
            return 0;
        }

        @Override
        public int updateUnread(String conversationId, int newCount) {
            UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                    .updateBuilder();
            Where<DuduConversation, Integer> where = ub.where();
            try {
                ub.updateColumnValue("unread_count", newCount);
                where.eq("conversation_id", conversationId);
                where.eq("user", configHandler.getUid());
                where.and(2);
                return ub.update();
            } catch (Exception e) {
                Utils.debug("updateUnread ChatMessageSum : " + e.toString());
                e.printStackTrace();
            }
            return -1;
        }
    }

    public class MissCallSum implements MessageSumUpdater {

        @Override
        public int getUnread(String conversationId) {

            if (!Utils.isNotNull(conversationId)) {
                QueryBuilder<DuduConversation, Integer> qb = conversationDao
                        .queryBuilder();
                try {
                    qb.where().eq("user", configHandler.getUid());
                    List<DuduConversation> datas = qb.query();
                    int sum = 0;
                    for (DuduConversation data : datas) {
                        sum = sum + data.getMissCallCount();
                    }
                    return sum;
                } catch (Exception e) {
                }
            } else {
                DuduConversation conv = getDuduConversation(conversationId);
                if (conv != null) {
                    return conv.getMissCallCount();
                }
            }
            return 0;
        }

        @Override
        public int updateUnread(String conversationId, int newCount) {
            UpdateBuilder<DuduConversation, Integer> ub = conversationDao
                    .updateBuilder();
            Where<DuduConversation, Integer> where = ub.where();
            try {
                ub.updateColumnValue("miss_call_count", newCount);
                where.eq("conversation_id", conversationId);
                where.eq("user", configHandler.getUid());
                where.and(2);
                return ub.update();
            } catch (Exception e) {
                Utils.debug("updateUnread MissCallSum : " + e.toString());
                e.printStackTrace();
            }
            return -1;
        }
    }

    public class AtMeSum implements MessageSumUpdater {

        @Override
        public int getUnread(String conversationId) {
            DuduConversation conv = getDuduConversation(conversationId);
            if (null != conv) {
                return conv.getAtMeCount();
            }
            return 0;
        }

        @Override
        public int updateUnread(String conversationId, int newCount) {
            UpdateBuilder<DuduConversation, Integer> ub =
                    conversationDao.updateBuilder();
            Where<DuduConversation, Integer> where = ub.where();
            try {
                ub.updateColumnValue("at_me_count", newCount);
                where.eq("conversation_id", conversationId);
                where.eq("user", configHandler.getUid());
                where.and(2);
                return ub.update();
            } catch (Exception e) {
                Utils.debug("updateUnread AtMeSum : " + e.toString());
                e.printStackTrace();
            }
            return -1;
        }
    }
}
