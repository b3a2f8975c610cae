/*
 * Hands out increasing long numbers from one lazily created instance, starting at the wall-clock
 * milliseconds at creation, so successive calls return e.g. 1000, 1001, 1002.
 */
package me.torrenor.mobilecg.util;

import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;

public class SequenceGenerator implements ISequenceGenerator {

	private SequenceGenerator() {
	}

	private static SequenceGenerator instance_;

	public static SequenceGenerator getInstance_() {
		if (instance_ == null) {
			return newInstance_();
		}
		return instance_;
	}

	public static synchronized SequenceGenerator newInstance_() {
		if (instance_ == null) {
			instance_ = new SequenceGenerator();
			instance_.init();
		}
		return instance_;
	}

	void init() {
		currentSequence = System.currentTimeMillis();
	}

	private long currentSequence;

	@Override
	public synchronized long getSequence() {
		return currentSequence++;
	}

}
