/*
 * Mutable value object describing a call: usage time, traffic, tips, mode, game id, missed and
 * incoming flags, unread and bubble counts, game results and a reason. Each setter assigns one
 * field and returns the same instance, so a message can be built in one chained expression
 * starting from newInstance().
 */
package me.torrenor.mobilecg.call;

import java.util.List;

import me.torrenor.mobilecg.model.ActivityResult;

/**
 * 通话消息，setter返回自身以便链式调用
 */
public class CallMessage {

    /**
     * 使用时长
     */
    private long useTime;

    /**
     * Null until setTrafficData is called; no format is checked here.
     */
    private String trafficData;

    private String tips;

    /**
     * 模式
     */
    private String mode;

    /**
     * 游戏id
     */
    private String gameId;

    /**
     * 是否未接
     */
    private boolean missed;
    /**
     * 是否为呼入
     */
    private boolean incoming;

    /**
     * 未读数是否加一
     */
    private boolean unReadPlusOne;

    /**
     * 气泡数量
     */
    private int bubbleCount;

    /**
     * 游戏结果
     */
    private List<ActivityResult> gameResults;

    /**
     * 原因
     */
    private String reason;

    /**
     * Returns a fresh message with all numbers 0, booleans false and references null, ready for
     * chained setters.
     */
    public static CallMessage newInstance() {
        return new CallMessage();
    }

    public long getUseTime() {
        return useTime;
    }

    /**
     * Stored as given; no unit or range is enforced.
     */
    public CallMessage setUseTime(long useTime) {
        this.useTime = useTime;
        return this;
    }

    public String getTrafficData() {
        return trafficData;
    }

    public CallMessage setTrafficData(String trafficData) {
        this.trafficData = trafficData;
        return this;
    }

    public String getTips() {
        return tips;
    }

    public CallMessage setTips(String tips) {
        this.tips = tips;
        return this;
    }

    public String getMode() {
        return mode;
    }

    public CallMessage setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public String getGameId() {
        return gameId;
    }

    public CallMessage setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public boolean isMissed() {
        return missed;
    }

    public CallMessage setMissed(boolean missed) {
        this.missed = missed;
        return this;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public CallMessage setIncoming(boolean incoming) {
        this.incoming = incoming;
        return this;
    }

    public boolean isUnReadPlusOne() {
        return unReadPlusOne;
    }

    public CallMessage setUnReadPlusOne(boolean unReadPlusOne) {
        this.unReadPlusOne = unReadPlusOne;
        return this;
    }

    public int getBubbleCount() {
        return bubbleCount;
    }

    /**
     * Any int, including a negative one, is accepted unchanged.
     */
    public CallMessage setBubbleCount(int bubbleCount) {
        this.bubbleCount = bubbleCount;
        return this;
    }

    public List<ActivityResult> getGameResults() {
        return gameResults;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getGameResults.
     */
    public CallMessage setGameResults(List<ActivityResult> gameResults) {
        this.gameResults = gameResults;
        return this;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Passing null clears a reason that was set earlier.
     */
    public CallMessage setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
