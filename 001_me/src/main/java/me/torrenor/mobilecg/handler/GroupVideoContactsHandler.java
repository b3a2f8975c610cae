/*
 * Keeps, per group id, an in-memory roster of group video actors and watchers, and tells
 * registered listeners when someone joins or leaves. Add and remove calls take DuduGroupContact
 * records. Actors are turned into MemberInfo by createMemberInfo, which flags the local user by
 * comparing the contact id with the configured uid. Watchers are stored as the contacts
 * themselves. Actor changes reach listeners only for the group SystemStatus reports as the current
 * chatting group, while watcher changes are forwarded for every group. The singleton comes from
 * getInstance_ or newInstance_, which set up the config and status handlers before any other call.
 */
package me.torrenor.mobilecg.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoContactsHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.listener.GroupVideoContactsListener;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.util.Utils;

public class GroupVideoContactsHandler implements IGroupVideoContactsHandler
{
    IConfig configHandler;
    ISystemStatus systemStatus;

    MainApp app;

    /**
     * Actor lists keyed by group id. An entry is created by the first add for that group and
     * dropped only by clearAllMembers, so it can stay behind as an empty list after removals.
     */
    private HashMap<String,List<MemberInfo>>groupVideoActorLists = new HashMap<String,List<MemberInfo>>();    
    /**
     * Watcher lists keyed by group id, with the same lifetime as the actor map. getAllWatchers
     * hands these stored lists out directly.
     */
    private HashMap<String,List<DuduGroupContact>> groupVideoWatcherLists = new HashMap<String, List<DuduGroupContact>>();
    
    /**
     * Registered callbacks. Every access holds this list's monitor, and notifications iterate it
     * while holding that monitor. Listeners must not register or unregister from inside a
     * callback, because that changes the list during iteration.
     */
    private List<GroupVideoContactsListener> listeners = new ArrayList<GroupVideoContactsListener>();
    
    private static GroupVideoContactsHandler instance_;
    private GroupVideoContactsHandler() {
    }
    public static GroupVideoContactsHandler getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }else
            return instance_;
    }
    /**
     * Creates the instance under the class lock and runs init_ before returning it. This sets
     * configHandler and systemStatus before createMemberInfo or the chatting-group checks use
     * them.
     */
    public static synchronized GroupVideoContactsHandler newInstance_() {
        if (instance_ == null) {
            instance_ = new GroupVideoContactsHandler();
            instance_.init_();
        }else
            return instance_;
        return instance_;
    }
    private void init_() {
        app = MainApp.getInstance();
        init();
    }

    void init()
    {
        configHandler = ConfigHandler.getInstance_(app);
        systemStatus = SystemStatus.getInstance_();
    }

    @Override
    public List<MemberInfo> getAllActors(String groupId)
    {
        // Returns null both for an unknown group and for one whose actors were all removed.
        // Otherwise it returns a copy, so callers can change the result without touching the
        // stored roster.
        List<MemberInfo> memberInfos = groupVideoActorLists.get(groupId);
        if (memberInfos == null || memberInfos.size() == 0)
            return null;
        else
            return new ArrayList<MemberInfo>(memberInfos);
    }

    @Override
    public List<DuduGroupContact> getAllWatchers(String groupId)
    {
        // Unlike getAllActors, this returns the stored list itself, or null for an unknown group,
        // and it may return an empty list after removals. Changing the result changes the roster.
        return groupVideoWatcherLists.get(groupId);
    }

    @Override
    public void addOneActor(DuduGroupContact duduGroupContact)
    {
        if (duduGroupContact == null)
        {
            return;
        }
        List<MemberInfo> contactList = groupVideoActorLists.get(duduGroupContact.getGroupId());
        if (contactList == null)
        {
            contactList = new ArrayList<MemberInfo>();
        }

        MemberInfo memberInfo = createMemberInfo(duduGroupContact);

        // Duplicates are found with MemberInfo.equals, so adding the same contact again neither
        // changes the list nor notifies.
        if (!contactList.contains(memberInfo))
        {
            contactList.add(memberInfo);
            groupVideoActorLists.put(duduGroupContact.getGroupId(),contactList);
            
            // Listeners hear only about actors of the group currently being chatted in. Actors of
            // other groups are stored silently.
            if(duduGroupContact.getGroupId().equals(systemStatus.getChattingGroup()))
                notifyActorContactChange(true,memberInfo);            
        }
    }

    @Override
    public void addOneActor(int position, DuduGroupContact duduGroupContact) {

        if (duduGroupContact == null)
        {
            return;
        }
        List<MemberInfo> contactList = groupVideoActorLists.get(duduGroupContact.getGroupId());
        if (contactList == null)
        {
            contactList = new ArrayList<MemberInfo>();
        }

        MemberInfo memberInfo = createMemberInfo(duduGroupContact);

        if (!contactList.contains(memberInfo))
        {
            // ArrayList.add(index) needs 0 <= position <= current size, or it throws
            // IndexOutOfBoundsException. For a group's first actor, only position 0 is valid.
            contactList.add(position,memberInfo);
            groupVideoActorLists.put(duduGroupContact.getGroupId(),contactList);
            
            if(duduGroupContact.getGroupId().equals(systemStatus.getChattingGroup()))
                notifyActorContactChange(true,memberInfo);     
        }
    }

    @Override
    public void addOneWatcher(DuduGroupContact duduGroupContact)
    {
        if (duduGroupContact == null)
        {
            return;
        }

        Utils.debugFormat("GroupVideoContactsHandler addOneWatcher groupId %s, chatting group %s",duduGroupContact.getGroupId(), systemStatus.getChattingGroup());
        List<DuduGroupContact> contactList = groupVideoWatcherLists.get(duduGroupContact.getGroupId());
        if (contactList == null)
        {
            contactList = new ArrayList<DuduGroupContact>();
        }

        // Watchers are compared with DuduGroupContact.equals. A new watcher is announced for any
        // group, with no chatting-group check as there is in addOneActor.
        if (!contactList.contains(duduGroupContact))
        {
            contactList.add(duduGroupContact);
            groupVideoWatcherLists.put(duduGroupContact.getGroupId(),contactList);
            
            notifyWatcherContactChange(true,duduGroupContact);
        }
    }

    @Override
    public void addOneWatcher(int position, DuduGroupContact duduGroupContact)
    {
        if (duduGroupContact == null)
        {
            return;
        }
        Utils.debugFormat("GroupVideoContactsHandler addOneWatcher groupId %s, chatting group %s",duduGroupContact.getGroupId(), systemStatus.getChattingGroup());
        
        List<DuduGroupContact> contactList = groupVideoWatcherLists.get(duduGroupContact.getGroupId());
        if (contactList == null)
        {
            contactList = new ArrayList<DuduGroupContact>();
        }

        if (!contactList.contains(duduGroupContact))
        {
            // position has the same 0..size bound as in the positional addOneActor.
            contactList.add(position,duduGroupContact);
            groupVideoWatcherLists.put(duduGroupContact.getGroupId(),contactList);
            
            notifyWatcherContactChange(true,duduGroupContact);
        }
    }

    @Override
    public void removeOneActor(DuduGroupContact duduGroupContact)
    {
        if (duduGroupContact == null)
        {
            return;
        }
        List<MemberInfo> contactList = groupVideoActorLists.get(duduGroupContact.getGroupId());
        // A fresh MemberInfo is built only for the lookup, so removal depends on MemberInfo.equals
        // matching the stored instance.
        MemberInfo memberInfo = createMemberInfo(duduGroupContact);
        if (contactList != null)
        {
            contactList.remove(memberInfo);
        }
        
        // The removal is announced for the chatting group even when the contact was not in the
        // list or the group has no list.
        if(duduGroupContact.getGroupId().equals(systemStatus.getChattingGroup()))
            notifyActorContactChange(false,memberInfo);  
    }

    @Override
    public void removeOneWatcher(DuduGroupContact duduGroupContact)
    {
        if (duduGroupContact == null)
        {
            return;
        }

        Utils.debugFormat("GroupVideoContactsHandler removeOneWatcher groupId %s, chatting group %s",duduGroupContact.getGroupId(), systemStatus.getChattingGroup());
        List<DuduGroupContact> contactList = groupVideoWatcherLists.get(duduGroupContact.getGroupId());
        if (contactList != null)
        {
            contactList.remove(duduGroupContact);
        }
        
        // Listeners are told of the removal whatever the group and whether or not the watcher was
        // present.
        notifyWatcherContactChange(false,duduGroupContact);
        
    }

    /**
     * Drops both rosters of the group at once without notifying listeners. A later add starts a
     * new list.
     */
    @Override
    public void clearAllMembers(String groupId)
    {
        groupVideoActorLists.remove(groupId);
        groupVideoWatcherLists.remove(groupId);
    }
    @Override
    public void addListener(GroupVideoContactsListener listener)
    {
        synchronized (listeners)
        {
            // Repeat registrations are ignored, so each listener gets one callback per change.
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }
    @Override
    public void removeListener(GroupVideoContactsListener listener)
    {
        synchronized (listeners)
        {
            if(listeners.contains(listener))
                listeners.remove(listener);
        }
               
    }
    
    /**
     * Callbacks run on the caller's thread while the listener lock is held, so a slow listener
     * delays addListener, removeListener and other notifications.
     */
    private void notifyActorContactChange(boolean isAdd,MemberInfo memberInfo)
    {
        synchronized (listeners)
        {
            Iterator<GroupVideoContactsListener> it = listeners.iterator();
            while(it.hasNext())
            {
                GroupVideoContactsListener listener = it.next();
                if(isAdd)
                    listener.addOneActor(memberInfo);
                else
                    listener.removeOneActor(memberInfo);
            }
        }
    }
    
    private void notifyWatcherContactChange(boolean isAdd,DuduGroupContact duduGroupContact)
    {
        synchronized (listeners)
        {
            Iterator<GroupVideoContactsListener> it = listeners.iterator();
            while(it.hasNext())
            {
                GroupVideoContactsListener listener = it.next();
                if(isAdd)
                    listener.addOneWatcher(duduGroupContact);
                else
                    listener.removeOneWatcher(duduGroupContact);
            }
        }
    }

    private MemberInfo createMemberInfo(DuduGroupContact groupContact)
    {
        // isSelf is true when the contact id equals the uid from ConfigHandler. getUid must not
        // return null here, or equals throws NullPointerException.
        boolean isSelf = configHandler.getUid().equals(groupContact.getContactId());
        MemberInfo member = new MemberInfo(groupContact.getInnerId(),isSelf,groupContact.getContactId());
        return member;
    }
}
