/*
 * Holds a call's talk time, traffic data, tips, missed count, activity results and reason, and
 * each setter returns this for chaining.
 */
package me.torrenor.mobilecg.model;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class CallMessageRaw {
	private long talkTime;
	private String trafficData;
	private String tips;
	private int missed;
	/**
	 * Starts as an empty ArrayList, so the getter returns a list rather than null unless
	 * setActivityResults stores null. The getter hands out this same list, so a caller's changes
	 * to it show up here.
	 */
	private List<ActivityResult> activityResults = new ArrayList<>();
	private String reason;

	public long getTalkTime() {
		return talkTime;
	}

	public CallMessageRaw setTalkTime(long talkTime) {
		this.talkTime = talkTime;
		return this;
	}

	public String getTrafficData() {
		return trafficData;
	}

	public CallMessageRaw setTrafficData(String trafficData) {
		this.trafficData = trafficData;
		return this;
	}

	public String getTips() {
		return tips;
	}

	public CallMessageRaw setTips(String tips) {
		this.tips = tips;
		return this;
	}

	public int getMissed() {
		return missed;
	}

	public CallMessageRaw setMissed(int missed) {
		this.missed = missed;
		return this;
	}

	public List<ActivityResult> getActivityResults() {
		return activityResults;
	}

	public CallMessageRaw setActivityResults(List<ActivityResult> activityResults) {
		this.activityResults = activityResults;
		return this;
	}

	public CallMessageRaw setReason(String reason){
		this.reason = reason;
		return this;
	}

	public String getReason(){
		return reason;
	}

}
