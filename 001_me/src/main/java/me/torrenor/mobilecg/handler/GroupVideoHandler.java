package me.torrenor.mobilecg.handler;

import me.torrenor.mobilecg.handler.interfaces.IGroupVideoHandler;

public class GroupVideoHandler implements IGroupVideoHandler {

	/** The current role. */
	private int currentRole;

	/** The instance_. */
	private static GroupVideoHandler instance_;

	/**
	 * Instantiates a new group video handler.
	 */
	private GroupVideoHandler() {
	}

	/**
	 * Gets the single instance of GroupVideoHandler.
	 * 
	 * @return single instance of GroupVideoHandler
	 */
	public static GroupVideoHandler getInstance_() {
		if (instance_ == null) {
			return newInstance_();
		}else
		return instance_;
	}

	/**
	 * New instance_.
	 * 
	 * @return the group video handler
	 */
	public static synchronized GroupVideoHandler newInstance_() {
		if (instance_ == null) {
			instance_ = new GroupVideoHandler();
		}else
		return instance_;
		return instance_;
	}

	@Override
	public int getCurrentRole() {
		return currentRole;
	}

	@Override
	public void setCurrentRole(int role) {

		// Any int is stored as given, with no range check.
		currentRole = role;
	}

	@Override
	public boolean isInGroupVideo() {

		// Role values 0 and 3 both mean not in a group video. Any other value means in one.
		return currentRole != 3
				&& currentRole != 0;
	}

}
