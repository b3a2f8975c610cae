/*
 * Watches whether the Android main thread is still processing messages. Each loop reads a counter,
 * posts a runnable that increments it on the main looper, sleeps, and checks whether the counter
 * moved; an unchanged counter means the main thread was blocked for that whole sleep. When
 * warnings are not ignored, the 5000 ms budget is spent in 200 ms slices, and a warning is logged
 * for each stuck slice until the budget runs out. Only then is an ANRException built and passed to
 * the listener. init hands out one shared instance but does not start the thread.
 */
package me.torrenor.mobilecg.utilscore.anrwatchdog;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import me.torrenor.mobilecg.util.Utils;

public class ANRWatchDog extends Thread {
	private static final int ANR_TIMEOUT = 5000;   // 5s
	private static final int ANR_WARNING = 200;    // .2s
	/* 监听器 */
	public interface ANRListener{
		void onAppNotResponding(ANRException error);
	}
	private static final ANRListener DEFAULT_ANR_LISTENER = new ANRListener() {
		
		@Override
		public void onAppNotResponding(ANRException error) {
			
		}
	};
	
	public interface InterruptionListener{
		void onInterrupted(InterruptedException exception);
	}
	private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
		
		@Override
		public void onInterrupted(InterruptedException exception) {
			Utils.debug("Interrupted: " + exception.getMessage());
		}
	};
	
	
	/* ANR监听器 */
	private ANRListener _anrListener = DEFAULT_ANR_LISTENER;
	private InterruptionListener _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	
	public static ANRWatchDog init(){
		// A finished thread cannot be started again, so a new instance replaces one that is no
		// longer alive.
		if(instance == null || !instance.isAlive()){
			synchronized (ANRWatchDog.class) {
				if(instance == null || !instance.isAlive()){
					// 第一次初始化，或者已死
					instance = new ANRWatchDog();
				}
			}
		}
		return instance;
	}
	private static ANRWatchDog instance = null;
	
	private ANRWatchDog(){
		super("|ANR-WatchDog|");
	}
	
	public ANRWatchDog setANRListener(ANRListener listener){
		if(listener == null){
			_anrListener = DEFAULT_ANR_LISTENER;
		}else{
			_anrListener = listener;
		}
		return this;
	}
	
	public ANRWatchDog setInterruptionListener(InterruptionListener listener) {
        if (listener == null) {
            _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
        } else {
            _interruptionListener = listener;
        }
        return this;
    }
	
	private String _namePrefix = "";
	public ANRWatchDog setReportThreadNamePrefix(String prefix){
		if(prefix == null) prefix = "";
		_namePrefix = prefix;
		return this;
	}
	
	/**
	 * A null prefix makes run build a report for the main thread only, instead of filtering
	 * threads by name prefix.
	 */
	public ANRWatchDog setReportMainThreadOnly(){
		_namePrefix = null;
		return this;
	}
	
	private boolean _logThreadsWithoutStackTrace = false;
	public ANRWatchDog setLogThreadsWithoutStackTrace(boolean logThreadsWithoutStackTrace) {
		_logThreadsWithoutStackTrace = logThreadsWithoutStackTrace;
        return this;
    }
	
	private boolean _ignoreANRWarning = true;
	public ANRWatchDog setIgnoredANRWarning(boolean ignoredANRWarning){
		_ignoreANRWarning = ignoredANRWarning;
		return this;
	}
	
	/**
	 * 主线程时间
	 */
	private volatile int _tick = 0;
    /**
     * The modulo wraps the counter to 0 when it reaches Integer.MAX_VALUE - 1, so it never
     * overflows to a negative value.
     */
    private final Runnable _ticker = new Runnable() { public void run() { _tick = (_tick + 1) % Integer.MAX_VALUE; } };
	
    // 5s内有效
    private int _timeoutInterval = ANR_TIMEOUT;
    private int _timeWarning = 0;   // 总共警告时间
	@Override
	public void run() {
		while (!isInterrupted()) {
			// The snapshot is taken before posting, so any increment made by the posted ticker
			// shows up as a change after the sleep.
			int tick = _tick;
			_uiHandler.post(_ticker);

			int delay;

			if (_ignoreANRWarning) {
				_timeoutInterval = 0;
				delay = ANR_TIMEOUT;
			} else {
				// Example with warnings on: the interval starts at 5000, so the delay is min(5000,
				// 200) = 200 and 4800 remains; after 25 stuck slices it reaches 0 and the ANR
				// branch runs.
				delay = Math.min(_timeoutInterval, ANR_WARNING);
				_timeoutInterval -= delay;
			}
			
			try {
				if (delay <= 0) {
					delay = ANR_WARNING;
				}
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				_interruptionListener.onInterrupted(e);
				return;
			}
			
			// The ticker has not run on the main thread during the sleep: the main thread is stuck.
			if (_tick == tick) {
				// While a debugger is attached, breakpoints stall the main thread, so stalls are
				// not reported.
				if(Debug.isDebuggerConnected()){
					// 处于调试模式，跳过
					continue;
				}
				
				// Budget still remains, so this only adds the slice to the running total and logs
				// a warning.
				if (!_ignoreANRWarning && _timeoutInterval > 0) {
	                _timeWarning += delay;
					Utils.debugFormat("WARNING!!! UI thread has been paused over %d ms", _timeWarning);
	                continue;
	            }
				
				ANRException error;
				if (_namePrefix != null) {
					error = ANRException.New(_namePrefix, _logThreadsWithoutStackTrace);
				} else {
					error = ANRException.NewMainOnly();
				}
				_anrListener.onAppNotResponding(error);
				Utils.debug(error.printStackTraceToString());
			}else{
				// The main thread answered, so the warning total and the full budget are both
				// reset.
				_timeWarning = 0;
				_timeoutInterval = ANR_TIMEOUT;
			}

			// Restart the 5000 ms countdown after a report.
			if (_timeoutInterval <= 0) {
                _timeoutInterval = ANR_TIMEOUT;
            }
		}
	}

}
