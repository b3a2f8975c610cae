/*
 * Holds the live-video session in a lazily created singleton: an int state and role code, chat
 * room and anchor ids, live video info, watch server addresses, joined line players in a list,
 * waiting ones keyed by csrc, a cache of weak message references, and the orientation. The state,
 * role, room, info, server and anchor fields are volatile, the line-player list methods lock on
 * the instance, and the cache is a ConcurrentHashMap. newInstance replaces the shared object, so
 * every field goes back to its default.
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
	 * State codes run from 1 to 7; setState stores any int without a range check.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_CREATE = 2;
	public static final int STATE_LIVING = 3;
	public static final int STATE_JOIN = 4;
	public static final int STATE_WATCHING = 5;
	public static final int STATE_REQUEST_LINE = 6;
	public static final int STATE_LINING = 7;

	/**
	 * ANCHOR shares the value 5 with STATE_WATCHING, so role codes and state codes must not be
	 * mixed up.
	 */
	public static final int ANCHOR = 5;
	public static final int AUDIENCE = 1;
	public static final int GUEST = 6;

	/**
	 * The role holds this value until setRole is called.
	 */
	public static final int NO_SET = -1;

    /**
     * The orientation field starts at 0, which matches neither value, until setOrientation runs.
     */
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    public @interface Orientation {
    }

	private static LiveState instance;

	volatile int state = STATE_IDLE;
	volatile int role = NO_SET;
	volatile String chatRoomId;
	volatile LiveVideoInfo liveVideoInfo;
	volatile String[] watchRtmpServer;
	/**
	 * addLinePlayer keeps duplicates out by using equals, but setLinePlayers swaps in a whole list
	 * without that check.
	 */
	LinkedList<LinePlayer> linePlayers = new LinkedList<>();
	/**
	 * Keyed by csrc, so a second player with the same csrc replaces the first.
	 */
	SparseArray<LinePlayer> waitingLinePlayers = new SparseArray<>();
	private volatile String anchorId;
	//记录加入缓存的message
	Map<String, WeakReference<GenericMessage>> messageCache = new ConcurrentHashMap<>();
	private int orientation;

	private LiveState() {
	}

	public static synchronized LiveState getInstance() {
		if (instance == null) {
			instance = newInstance();
		}
		return instance;
	}

	public synchronized static LiveState newInstance() {
		instance = new LiveState();
		return instance;
	}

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

	public void setWatchRtmpServer(@NonNull String[] watchRtmpServer) {
		this.watchRtmpServer = watchRtmpServer;
	}

	public String[] getWatchRtmpServer() {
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

	public synchronized void addLinePlayer(@NonNull LinePlayer player) {
		if(!linePlayers.contains(player)) {
			linePlayers.add(player);
		}
	}

	public synchronized void removeLinePlayer(@NonNull LinePlayer player) {
		linePlayers.remove(player);
	}

	/**
	 * Removes only the first player with that user id; the break right after the removal ends the
	 * loop before the iterator can see the changed list and throw ConcurrentModificationException.
	 */
	public synchronized void removeLinePlayer(@NonNull String userId) {
		for (LinePlayer player : linePlayers) {
			if(userId.equals(player.getUserId())) {
				linePlayers.remove(player);
				break;
			}
		}
	}

	public synchronized boolean containsLinePlayer(@NonNull String userId) {
		for (LinePlayer player : linePlayers) {
			if(userId.equals(player.getUserId())) {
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
	 * Keyed by message id, so a repeated id replaces the earlier entry; the weak reference lets
	 * the message be collected, after which lookups return null although the key remains.
	 */
	public void putMessageIntoCache(GenericMessage m) {
		messageCache.put(m.getId(), new WeakReference<>(m));
	}

	public GenericMessage getMessageFromCache(String key) {
		WeakReference<GenericMessage> sr = messageCache.get(key);
		return sr != null ? sr.get() : null;
	}

	/**
	 * Returns null both when the key is absent and when the message has already been collected.
	 */
	public GenericMessage removeMessageFromCache(String key) {
		WeakReference<GenericMessage> weakReference = messageCache.remove(key);
		return weakReference != null ? weakReference.get() : null;
	}

	public void clearMessageCache() {
		messageCache.clear();
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public void addWaitingLinePlayer(LinePlayer player) {
		waitingLinePlayers.put(player.getCsrc(), player);
	}

    /**
     * Returns the removed player, or null when no player had that csrc.
     */
    public LinePlayer removeWaitingLinePlayer(int csrc) {
		LinePlayer player = waitingLinePlayers.get(csrc);
		if(player != null) {
			waitingLinePlayers.remove(csrc);
			return player;
		}
		return null;
	}

	public boolean containWaitingLinePlayer(int csrc) {
		LinePlayer player = waitingLinePlayers.get(csrc);
		return player!=null?true:false;
	}
}
