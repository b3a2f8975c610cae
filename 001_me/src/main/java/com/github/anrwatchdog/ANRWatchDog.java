/*
 * Detects a stalled UI thread from a background thread. Each loop posts a counter increment to the
 * main looper, sleeps, and treats an unchanged counter as a stall. A stall is reported through the
 * listener as an ANRException and a debug log. init returns one shared instance and only creates
 * the thread, so the caller must still start it. The chained setters configure reporting and are
 * read on every loop.
 */
package com.github.anrwatchdog;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import me.torrenor.mobilecg.util.Utils;

public class ANRWatchDog extends Thread {

	//5 seconds
	private static final int ANR_TIMEOUT = 5000;

	//0.2 seconds between warning checks
	private static final int ANR_WARNING = 200;

	private static final ANRListener DEFAULT_ANR_LISTENER = new ANRListener() {
		@Override
		public void onAppNotResponding(ANRException error) {
			//don't do anything
		}
	};

	public interface ANRListener {
		void onAppNotResponding(ANRException error);
	}

	private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
		@Override
		public void onInterrupted(InterruptedException exception) {
			Utils.debug("Interrupted: "+exception.getMessage());
		}
	};

	private static ANRWatchDog instance = null;

	/**
	 * A finished Thread cannot be restarted, so a dead instance is replaced by a fresh one under
	 * the class lock.
	 */
	public static ANRWatchDog init() {
		if(instance == null || !instance.isAlive()) {
			synchronized (ANRWatchDog.class) {
				if(instance == null || !instance.isAlive()) {
					instance = new ANRWatchDog();
				}
			}
		}
		return instance;
	}

	public interface InterruptionListener {
		void onInterrupted(InterruptedException exception);
	}

	private ANRWatchDog() {
		super("|ANR-WatchDog|");
	}

	private ANRListener _anrListener = DEFAULT_ANR_LISTENER;
	private InterruptionListener _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;

	public ANRWatchDog setANRListener(ANRListener listener) {
		if(listener == null) {
			_anrListener = DEFAULT_ANR_LISTENER;
		} else {
			_anrListener = listener;
		}
		return this;
	}

	public ANRWatchDog setInterruptionListener(InterruptionListener listener) {
		if(listener == null) {
			_interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
		} else {
			_interruptionListener = listener;
		}
		return this;
	}

	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	private String _namePrefix = "";
	private boolean _logThreadsWithoutStackTrace = false;
	//when true, no intermediate warnings are logged before an ANR is reported
	private boolean _ignoreANRWarning = true;

	public ANRWatchDog setReportThreadNamePrefix(String prefix) {
		if(prefix == null)
			prefix = "";
		_namePrefix = prefix;
		return this;
	}

	/**
	 * A null prefix makes the report capture the main thread only instead of threads matching a
	 * name prefix.
	 */
	public ANRWatchDog setReportMainThreadOnly() {
		_namePrefix = null;
		return this;
	}

	public ANRWatchDog setLogThreadsWithoutStackTrace(boolean logThreadsWithoutStackTrace) {
		_logThreadsWithoutStackTrace = logThreadsWithoutStackTrace;
		return this;
	}

	public ANRWatchDog setIgnoredANRWarning(boolean ignoredANRWarning) {
		_ignoreANRWarning = ignoredANRWarning;
		return this;
	}

	/**
	 * The counter is volatile because the main thread writes it and the watchdog thread compares
	 * it.
	 */
	private volatile int _tick = 0;

	private final Runnable _ticker = new Runnable() {
		@Override
		public void run() {
			// The modulo wraps the counter to 0 before it can overflow, for example from
			// Integer.MAX_VALUE - 1 straight to 0.
			_tick = (_tick + 1) % Integer.MAX_VALUE;
		}
	};

	private int _timeoutInterval = ANR_TIMEOUT;
	private int _timeWarning = 0;

	@Override
	public void run() {
		while (!isInterrupted()) {
			int lastTick = _tick;
			_uiHandler.post(_ticker);
			int sleepTimeMS;
			// With warnings ignored, each check is one 5000 ms sleep and the budget is forced to
			// 0, so any stall reports at once. Otherwise the 5000 ms budget is spent in slices of
			// at most 200 ms, giving 25 checks, each logging a warning until the budget runs out.
			if(_ignoreANRWarning) {
				_timeoutInterval = 0;
				sleepTimeMS = ANR_TIMEOUT;
			} else {
				sleepTimeMS = Math.min(_timeoutInterval, ANR_WARNING);
				_timeoutInterval -= sleepTimeMS;
			}
			try {
				if (sleepTimeMS <= 0)
					sleepTimeMS = ANR_WARNING;
				Thread.sleep(sleepTimeMS);
			} catch (InterruptedException e) {
				_interruptionListener.onInterrupted(e);
				return;
			}
			// An unchanged tick means the main looper did not run the posted ticker during the
			// whole sleep.
			if (_tick == lastTick) {
				// A debugger pausing the app would look like a stall, so nothing is reported while
				// one is attached.
				if (Debug.isDebuggerConnected())
					continue;
				if(!_ignoreANRWarning && _timeoutInterval > 0) {
					// The warning shows the accumulated stall time, for example 200, 400, 600 ms
					// on consecutive stalled slices.
					_timeWarning += sleepTimeMS;
					Utils.debugFormat("WARNING!!! UI thread has been paused over %d ms", _timeWarning);
					continue;
				}
				ANRException error;
				if(_namePrefix != null)
					error = ANRException.New(_namePrefix, _logThreadsWithoutStackTrace);
				else
					error = ANRException.NewMainOnly();
				_anrListener.onAppNotResponding(error);
				Utils.debug(error.printStackTraceToString());
			} else {
				// Any progress resets both the warning total and the full timeout budget.
				_timeWarning = 0;
				_timeoutInterval = ANR_TIMEOUT;
			}
			// A report leaves the budget exhausted, so a new 5000 ms window starts.
			if(_timeoutInterval <= 0) {
				_timeoutInterval = ANR_TIMEOUT;
			}
		}
	}
}
