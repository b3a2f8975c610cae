/*
 * Fetches contact data from the local database and from the server on background threads and hands
 * results to a view through an IContactInfoView proxy, or for the new-request count through a
 * local broadcast. The constructor runs init, which resolves handler singletons, replaces the net
 * handler with a proxied one, calls afterInject and only then builds the view proxy. Each public
 * async method queues a matching load method on BackgroundExecutor (IO for database work, NETWORK
 * for server calls); that method calls the handlers synchronously and ends by calling back on
 * contactInfoView. Both server paths share getContactInfoFromServer and copy locally kept fields
 * onto the server result before saving it.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.torrenor.mobilecg.actions.interfaces.IContactsActions;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.ContactUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.LocalMessageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IContactUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.viewinterfaces.IContactInfoView;

public class ContactsActions implements IContactsActions {


    public IUserHandler userHandler ;
    public IDBHandler dbHandler ;
    public INetHandler netHandler ;
    public INotifyMessageUtils notifyMessageUtils ;
    public INetwork network ;
    public IJsonUtils jsonUtils ;
    public LocalBroadcastManager localBroadcastManager ;

    public IConfig config ;

    public IContactInfoView contactInfoView ;

    private Context context;

    private Object view;

    IEventSender eventSender ;
    IContactCacheManager contactCacheManager ;
    IContactUtils contactUtils ;
    ILocalMessageUtils localMessageUtils ;


    /**
     * Context and view are stored before init runs, because init passes both to the singletons and
     * to the view proxy.
     */
    private ContactsActions(Context context, Object view) {
        this.context = context;
        this.view = view ;
        init();
    }

    /**
     * Builds a new instance on every call; nothing here caches it.
     */
    public static ContactsActions getInstance_(Context context, Object view) {
        return new ContactsActions(context, view);
    }

    /**
     * 注入依赖并创建视图代理
     */
    private void init() {
        eventSender = EventSender.getInstance_();
        contactCacheManager = ContactCacheManager.getInstance_(context);
        contactUtils = ContactUtils.getInstance_();
        localMessageUtils = LocalMessageUtils.getInstance_(context);
        network = NetworkUtils.getInstance(context);
        jsonUtils = JsonUtils.getInstance_();
        dbHandler = DBHandler.getInstance_(context) ;
        userHandler = UserHandler.getInstance_(context) ;
        netHandler = NetHandler.getInstance_(context) ;
        // The field is overwritten with whatever NetHandlerRetryInvocationHandler.newInstance
        // returns for the original handler, so every later net call, including
        // getForUserQueryResult, goes through that object.
        netHandler = (INetHandler)NetHandlerRetryInvocationHandler.newInstance(netHandler) ;
        notifyMessageUtils = NotifyMessageUtils.getInstance_(context) ;

        // This runs before the view proxy is made; it sets localBroadcastManager, without which
        // getNewRequestNumberChange cannot send its broadcast.
        afterInject();

        // The view arrives as a plain Object; all result callbacks below go through this proxy
        // instead of calling the view directly.
        contactInfoView = (IContactInfoView) ReflectInterfaceProxy.newInstance(IContactInfoView.class, view);
    }

    /**
     * 模拟afterInject（）注入方法
     */
    public void afterInject() {
        config = ConfigHandler.getInstance_(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void  getNewRequestNumber() {
        // Returns at once; the count is never returned to the caller and only arrives by
        // broadcast.
        BackgroundExecutor.execute(() -> {
            loadNewRequestNumber();
        }, BackgroundExecutor.ThreadType.IO);
    }

    void loadNewRequestNumber() {
        // A stored count of 3, for example, is sent as the extra value 3.
        int num = dbHandler.getNewRequestNumber();
        getNewRequestNumberChange(num);
    }

    @Override
    public void getUserInfo(String uid) {
        BackgroundExecutor.execute(() -> {
            loadUserInfo(uid);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    void loadUserInfo(String uid) {
        // The result may be null and is passed to the view unchanged.
        DuduContact contact = userHandler.getUserInfo(uid, true, ContactType.STRANGER);
        contactInfoView.getUserInfoResultResp(uid, contact);
    }

    @Override
    public void getRemoteUserInfo(String uid){
        BackgroundExecutor.execute(() -> {
            loadRemoteUserInfo(uid);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    void loadRemoteUserInfo(String uid) {
        DuduContact contact = getContactInfoFromServer(uid);

        // A failed or empty server lookup reports null to the view and stores nothing.
        if(null == contact){
            contactInfoView.getUserInfoResultResp(uid, null);
            return;
        }

        // The local record is looked up by the uid in the server result, not by the uid argument.
        DuduContact oldData = userHandler.getUserInfo(contact.getDuduUid(), true,ContactType.STRANGER);

        if(null != oldData){
            contact.setPid(oldData.getPid());
            contact.setSetting(oldData.getSetting());
            contact.setPersonType(oldData.getPersonType());
            // A local remark survives only when it is non-null and differs from the local
            // nickname: remark "Bob" with nickname "Bobby" is kept, while a remark equal to the
            // nickname leaves the server's value in place.
            if(oldData.getRemarkNickName()!=null&&!oldData.getRemarkNickName().equals(oldData.getDuduNickname())){
                contact.setRemarkNickName(oldData.getRemarkNickName());
            }
            // Saving, caching and the refresh event happen only when a local record exists; a
            // contact unknown locally is reported to the view but never inserted.
            contact.setNeedUpdate(false);
            dbHandler.updateDuduContact(contact);
            contactCacheManager.put(contact.getDuduUid(),contact);
            eventSender.sendContactRefreshOneEvent(uid);
        }
        contactInfoView.getUserInfoResultResp(uid, contact);
    }

    private void getNewRequestNumberChange(int number) {
        // Receivers must listen for this exact action and read the count under the
        // "new_contact_number" key.
        Intent intent = new Intent("me.torrenor.open_new_contact_number_change");
        intent.putExtra("new_contact_number", number);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void updateContactInfoFromServer(String uid) {
        BackgroundExecutor.execute(() -> {
            updateContactInfoFromServer_(uid);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Unlike loadRemoteUserInfo, this reads the record straight from dbHandler, also copies extra,
     * and leaves remark, needUpdate, cache and events untouched.
     */
    public void updateContactInfoFromServer_(String uid ){
        DuduContact contact = getContactInfoFromServer(uid);
        if(null == contact){
            contactInfoView.updateContactInfoResp(uid,null);
            return ;
        }
        //获取
        DuduContact oldData = dbHandler.getDuduContact(uid);
        if( null != oldData){
            contact.setPid(oldData.getPid());
            contact.setPersonType(oldData.getPersonType());
            contact.setSetting(oldData.getSetting());
            contact.setExtra(oldData.getExtra());
            dbHandler.updateDuduContact(contact);
        }
        contactInfoView.updateContactInfoResp(uid,contact);
    }

    @Override
    public DuduContact getContactInfoFromServer(String uid) {

        ContactResult result = netHandler.getForUserQueryResult(uid);
	    // A null result becomes a null contact, which both callers treat as a failed lookup.
	    return null == result ? null : result.toDuduContact();
    }

}
