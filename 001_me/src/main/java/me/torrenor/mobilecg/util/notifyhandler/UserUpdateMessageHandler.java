/*
 * Handles a user-update notification by reading a contact JSON string from the notification's info
 * object and looking up the locally known contact with that uid. It marks that contact as needing
 * update, saves it, then requests the remote user info. Nothing happens when the payload yields no
 * contact or the uid has no local record.
 */
package me.torrenor.mobilecg.util.notifyhandler;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.ContactsActions;
import me.torrenor.mobilecg.actions.interfaces.IContactsActions;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IJsonHandler;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;

import org.json.JSONObject;

public class UserUpdateMessageHandler implements NotifyMessageHandler {
    /**
     * Collaborators are fetched from app-wide singletons once per handler instance, at
     * construction.
     */
    IDBHandler dbHandler = DBHandler.getInstance_(MainApp.getInstance());
    IContactsActions contactsActions = ContactsActions.getInstance_(MainApp.getInstance(), null);
    IUserHandler userHandler = UserHandler.getInstance_(MainApp.getInstance());
    IJsonHandler jsonHandler = JsonHandler.getInstance();
    IJsonUtils jsonUtils = JsonUtils.getInstance_();

    @Override
    public void handleNotifyMessage(String from, String to, long time, String body,
                                    JSONObject jsContentObj, long timestamp, String msg_uuid) throws Exception {
        // getJSONObject throws when info is missing or is not an object, and the exception leaves
        // through the throws clause.
        JSONObject jsInfo = jsContentObj.getJSONObject("info");
        DuduContact contact = readContactFromJSON(jsInfo, "user");
        if (null == contact)
            return;

        Utils.debug("Contact need update " + contact.getDuduUid());
        DuduContact duduContact = userHandler.getUserInfo(contact.getDuduUid());
        if (null == duduContact)
            return;

        // The flag is saved before the remote request, so the stored record carries the stale mark
        // before any fresh data is requested.
        duduContact.setNeedUpdate(true);
        dbHandler.updateDuduContact(duduContact);
        contactsActions.getRemoteUserInfo(contact.getDuduUid());
    }

    private DuduContact readContactFromJSON(JSONObject jsInfo, String key) {
        String contactStr = jsonUtils.getString(jsInfo, key);
        return jsonHandler.fromJson(contactStr, DuduContact.class);
    }
}
