/*
 * Reports the result of inviting contacts: added users as ContactResult from success, rejected
 * ones as ContactAddFailResult from fail, and an int limit.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class InviteContactResult extends BaseResult{


	@JSONField(name = "success")
	private ContactResult[] members;
	@JSONField(name = "fail")
	private ContactAddFailResult[] failResults;
	/**
	 * Primitive, so a response without limit leaves 0.
	 */
	@JSONField(name = "limit")
	private int limit;

	public ContactResult[] getMembers() {
		return members;
	}

	public void setMembers(ContactResult[] members) {
		this.members = members;
	}

	public ContactAddFailResult[] getFailResults() {
		return failResults;
	}

	public void setFailResults(ContactAddFailResult[] failResults) {
		this.failResults = failResults;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	

}
