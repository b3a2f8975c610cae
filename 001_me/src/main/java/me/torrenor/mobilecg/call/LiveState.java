/*
 * Keeps the live-broadcast session in one process-wide object: the current phase (STATE_* codes),
 * the local role, chat room id, broadcast info, playback server list, orientation and anchor id.
 * It also tracks users on the line in a list whose add, remove and lookup methods lock the object,
 * users waiting to join keyed by csrc, and chat messages held only by weak reference and looked up
 * by message id. getInstance creates the object lazily, while newInstance replaces it outright, so
 * callers still holding an earlier reference keep the old state.
 */
package me.torrenor.mobilecg.call;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

public class LiveState {

    /**
     * Marker annotation for setOrientation's parameter; it lists no allowed values, so nothing
     * checks that the int is VERTICAL or HORIZONTAL.
     */
    public @interface Orientation{}
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
    public static final int VIDEO_ASPECT = 1365;

    public static final int STATE_IDLE = 1;
    public static final int STATE_CREATE = 2;
    public static final int STATE_LIVING = 3;
    public static final int STATE_JOIN = 4;
    public static final int STATE_WATCHING = 5;
    public static final int STATE_REQUEST_LINE = 6;
    public static final int STATE_LINING = 7;

    /**
     * Role codes for setRole; a fresh instance starts at NO_SET.
     */
    public static final int ANCHOR = 5;
    public static final int AUDIENCE = 1;
    public static final int GUEST = 6;
    public static final int NO_SET = -1;
    private volatile String anchorId;
    private int orientation;

    private LiveState(){}

    private static LiveState instance ;
    /**
     * Synchronized on the class, as newInstance is, so lazy creation and replacement cannot
     * interleave.
     */
    public static synchronized LiveState getInstance(){
        if(instance == null){
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Always installs a blank object (STATE_IDLE, NO_SET, empty line lists and cache); references
     * handed out before still point at the previous one.
     */
    public static synchronized LiveState newInstance(){
        instance = new LiveState();
        return instance;
    }
    /**
     * Each field is volatile on its own, so a reader sees the latest value of each but no lock
     * ties state, role and the rest together.
     */
    volatile int state = STATE_IDLE;
    volatile int role = NO_SET;
    volatile String chatRoomId;
    volatile LiveVideoInfo liveVideoInfo;
    volatile String[] watchRtmpServer;
    /**
     * Only the synchronized methods below lock access; getLinePlayers and setLinePlayers hand out
     * or swap the list without the lock.
     */
    LinkedList<LinePlayer> linePlayers = new LinkedList<>();
    SparseArray<LinePlayer> waitingLinePlayers = new SparseArray<>();
    Map<String,WeakReference<GenericMessage>> messageCache = new ConcurrentHashMap<>();

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public LiveVideoInfo getLiveVideoInfo() {
        return liveVideoInfo;
    }

    public void setLiveVideoInfo(LiveVideoInfo liveVideoInfo) {
        this.liveVideoInfo = liveVideoInfo;
    }

    public void setWatchRtmpServer(@NonNull String[] watchRtmpServer){
        this.watchRtmpServer = watchRtmpServer;
    }

    public String[] getWatchRtmpServer(){
        return watchRtmpServer;
    }

    public LinkedList<LinePlayer> getLinePlayers() {
        return linePlayers;
    }

    public void setLinePlayers(LinkedList<LinePlayer> linePlayers) {
        this.linePlayers = linePlayers;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getAnchorId() {
        return anchorId;
    }

    /**
     * LinePlayer does not override equals, so the duplicate check compares references; two objects
     * with the same user id are both kept.
     */
    public synchronized void addLinePlayer(@NonNull LinePlayer player){
        if(!linePlayers.contains(player)){
            linePlayers.add(player);
        }
    }

    public synchronized void removeLinePlayer(@NonNull LinePlayer player){
        linePlayers.remove(player);
    }


    /**
     * Removes only the first player with this user id; leaving the loop right after remove avoids
     * continuing a for-each over a list it just changed, which would throw
     * ConcurrentModificationException.
     */
    public synchronized void removeLinePlayer(@NonNull String userId){

        for(LinePlayer linePlayer : linePlayers){
            if(userId.equals(linePlayer.getUserId())){
                linePlayers.remove(linePlayer);
                break;
            }
        }
    }

    public synchronized boolean containsLinePlayer(@NonNull String userId){

        for(LinePlayer linePlayer : linePlayers){
            if(userId.equals(linePlayer.getUserId())){
                return true;
            }
        }
        return false;
    }


    public Map<String, WeakReference<GenericMessage>> getMessageCache() {
        return messageCache;
    }

    public void setMessageCache(Map<String, WeakReference<GenericMessage>> messageCache) {
        this.messageCache = messageCache;
    }

    /**
     * Keyed by message id, so a later message with the same id replaces the entry; only a weak
     * reference is held, so the message can be collected once nothing else refers to it.
     */
    public void putMessageIntoCache(GenericMessage genericMessage){
        this.messageCache.put(genericMessage.getId(),new WeakReference<GenericMessage>(genericMessage));
    }

    /**
     * Returns null both when the id is unknown and when its message has already been collected;
     * such a stale entry stays in the map until removed or cleared.
     */
    public GenericMessage getMessageFromCache(String id){
        WeakReference<GenericMessage> reference = this.messageCache.get(id);
        if(reference != null){
            return reference.get();
        }
        return null;
    }

    public GenericMessage removeMessageFromCache(String id){
        WeakReference<GenericMessage> reference = this.messageCache.remove(id);
        if(reference != null){
            return reference.get();
        }
        return null;
    }

    public void clearMessageCache(){
        this.messageCache.clear();
    }

    public void setOrientation(@Orientation int orientation){
        this.orientation = orientation;
    }

    public int getOrientation(){
        return orientation;
    }

    /**
     * Keyed by csrc, so a second player with the same csrc replaces the first; this map has no
     * locking, unlike the line list.
     */
    public void addWaitingLinePlayer(LinePlayer player){
        waitingLinePlayers.put(player.getCsrc(),player);
    }

    /**
     * The argument is matched against the csrc key, e.g. a player added with csrc 12 is returned
     * and dropped by removeWaitingLinePlayer(12); returns null when none waits under it.
     */
    public LinePlayer removeWaitingLinePlayer(int sdkAppId){
        LinePlayer player = waitingLinePlayers.get(sdkAppId);
        if(player != null){
            waitingLinePlayers.remove(sdkAppId);
            return player;
        }
        return null;
    }

    public boolean containWaitingLinePlayer(int sdkAppId){
        LinePlayer player = waitingLinePlayers.get(sdkAppId);
        if(player != null){
            return true;
        }else {
            return false;
        }
    }
}
