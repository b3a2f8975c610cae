/*
 * Drives a time-based animation from clock samples: each doAnimation call turns the real time
 * since start into an animation clock, maps that clock into one cycle of length duration, and
 * passes the position to the subclass's onAnimation and to every registered listener. Paused spans
 * are summed into pauseTime and subtracted. Speed is applied only to the time that passed between
 * two samples, so changing speedx mid-run bends the timeline without a jump. The boolean flags
 * gate every entry point: nothing is drawn until initialized is set and start has run, and reStart
 * works only after end.
 */
package me.torrenor.mobilecg.gameengine.bone;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseAnimation;
import me.torrenor.mobilecg.gameengine.opengl.MyGLUtils;
import me.torrenor.mobilecg.util.Utils;

public abstract class DBAnimationImp implements IDBAnimation{

    private static final String TAG = DBAnimationImp.class.getSimpleName();
    // 动画执行次数的类型：0 有限，其余为无限
    @GLBaseAnimation.TimesType
    protected int timesType = 1;
    // 重复方式,正常反复or反复回放.
    @GLBaseAnimation.RepeatType
    protected int repeatMode = 0;

    protected boolean initialized = false;  // 初始化标志位
    protected boolean ended = false;        // 动画结束标志位
    protected boolean started = false;      // 动画开启标志位
    protected boolean paused = false;       // 暂停标志位
    protected boolean reStart = false;      // reStart标志位
    protected boolean isRecoveryAtEnd = true;  // 动画结束时是否恢复执行前状态
    protected long startTime = -1;   // 动画开始时间戳
    protected long startOffset;   // 动画开始时偏移量
    protected long pauseTime = 0; //  动画暂停累计时间
    /**
     * Read only when timesType is 0: the run ends once the clock reaches repeatCount * duration,
     * so in restart mode a count of 0 ends it on the first drawn frame.
     */
    protected int repeatCount = 0;   // 动画重复的次数
    /**
     * Index of the current cycle, clock / duration; a change fires onRepeat, and in reverse mode
     * its parity picks the direction.
     */
    protected int repeated;      // 己经重复的次数
    protected long pauseStartTime;  // 暂停开始时间

    protected long duration = 2000L;  // 动画执行的时间
    /**
     * lastRelateTime is the previous real elapsed time and lastAnimationTime is the speed-scaled
     * clock built from the differences between samples; only reStart resets them.
     */
    protected long lastRelateTime = 0; // 动画上次相对开始时间
    protected long lastAnimationTime = 0;// 动画上次执行时间
    /**
     * Multiplier on elapsed real time; a negative value runs the clock backwards.
     */
    protected float speedx = 1f;

    protected List<DBAnimationListener> dbAnimationListeners = new ArrayList<>();

    /**
     * Subclasses apply the pose for a position in the cycle, from 0 to duration inclusive.
     */
    protected abstract void onAnimation(long animationTime);

    @Override
    public void doAnimation() {
        if (!initialized || !started || ended || paused) {
            return;
        }

        long currentTime = MyGLUtils.getCurrentTimeMS();
        // 当前时刻 - setStart偏移量 - setStart 调用时的动画开始时间 - 暂停总时间
        long relateTime = currentTime - startOffset - startTime - pauseTime;

        if(relateTime < 0){
            return;
        }
        // Only the change since the last sample is scaled: with lastRelateTime 2000, relateTime
        // 2200 and speedx 2 the clock moves by 400, for example from 4000 to 4400.
        lastAnimationTime += (relateTime - lastRelateTime) * speedx;
        lastRelateTime = relateTime;

        // A negative speedx can pull the clock below zero; frames in that state are skipped.
        if(lastAnimationTime < 0){
            return;
        }


        // 处理不同的模式
        switch (repeatMode) {
            // With duration 2000, a clock of 4400 lands in cycle 2 at 400 ms.
            case 0: // 重新开始
                doRestartAnimation(lastAnimationTime);
                break;
            case 1:  // 反复回放
                doReverseAnimation(lastAnimationTime);
                break;
        }
        return;
    }

    private void doRestartAnimation(long lastAnimationTime) {
        // With timesType 0, repeatCount 3 and duration 2000 the run ends once the clock reaches
        // 6000, and end draws the final pose.
        if (timesType == 0 && lastAnimationTime >= repeatCount * duration) {
            end();
            return;
        }

        long timeInDuration = lastAnimationTime % duration;

        // onRepeat fires once per change of cycle index; a jump across several cycles reports only
        // the last one, and a backward clock reports falling indexes.
        if(repeated != (int)(lastAnimationTime / duration)){
            repeated = (int)(lastAnimationTime / duration);
            if (dbAnimationListeners != null) {
                for(int i=0; i<dbAnimationListeners.size(); i++){
                    dbAnimationListeners.get(i).onRepeat(repeated);
                }
            }
        }
        executeAnimation(timeInDuration);
    }

    /**
     * 处理反复回放动画
     */
    private void doReverseAnimation(long lastAnimationTime) {

        // The comparison is strict, so at exactly repeatCount * duration one more frame is drawn
        // before ending.
        if (timesType == 0 && lastAnimationTime > repeatCount * duration) {
            end();
            return;
        }
        // 当前动画执行时间
        long timeInDuration = lastAnimationTime % duration;

        if(repeated != (int)(lastAnimationTime / duration)){
            repeated = (int)(lastAnimationTime / duration);
            if (dbAnimationListeners != null) {
                for(int i=0; i<dbAnimationListeners.size(); i++){
                    dbAnimationListeners.get(i).onRepeat(repeated);
                }
            }
        }

        // Even cycles play forward and odd ones backward: with duration 2000, a clock of 2600 is
        // cycle 1 at 600, so the subclass gets 1400.
        if ((repeated & 1) == 0) {
            executeAnimation(timeInDuration);
        }else{
            executeAnimation(duration - timeInDuration);
        }
    }

    /**
     * set the duration of the animation
     *
     * @param timeMillis 持续时间
     */
    public void setDuration(long timeMillis) {
        if (timeMillis < 0) {
            throw new IllegalArgumentException("DBAnimation duration cannot be negative");
        }
        // The new length applies from the next doAnimation, and because the cycle index is
        // recomputed from the clock it can also shift the current cycle.
        duration = timeMillis;
    }

    @Override
    public void end() {
        Log.d(TAG, "end " + MyGLUtils.getCurrentTimeMS());
        // Ignored until start or reStart has run; ended is not checked, so a second call draws the
        // end pose and notifies onEnd again.
        if(!started && !reStart){
            return;
        }

        // Picks the pose left on screen: frame 0 when restoring, frame 0 also when a reverse run
        // stopped during a backward cycle, otherwise duration - 1 as the last forward frame.
        if(isRecoveryAtEnd){
            executeAnimation(0);
        }else if(repeatMode == 1 && (repeated & 1) == 1){
            executeAnimation(0);
        }else{
            executeAnimation(duration - 1);
        }
        // Setting ended stops doAnimation and is what reStart requires.
        ended = true;

        // 执行监听事件
        if (dbAnimationListeners != null) {
            for(int i=0; i<dbAnimationListeners.size(); i++){
                dbAnimationListeners.get(i).onEnd();
                Utils.debug("addDbAnimationListener onEnd " + dbAnimationListeners.get(i));
            }
        }
    }

    public void executeAnimation(long timeInDuration) {
        onAnimation(timeInDuration);

        // 执行监听事件
        if (dbAnimationListeners != null) {
            for(int i=0; i<dbAnimationListeners.size(); i++){
                // Listeners get progress as a fraction of duration: 500 of 2000 gives 0.25, and a
                // backward cycle can give exactly 1.
                dbAnimationListeners.get(i).onUpdate(timeInDuration * 1.0f / duration);
            }
        }
    }

    @Override
    public void pause() {
        // Only a running animation pauses, so a second pause leaves pauseStartTime unchanged.
        if(isRunning()){
            paused = true;
            pauseStartTime = MyGLUtils.getCurrentTimeMS();
        }
    }

    @Override
    public void start(long startOffset) {
        Log.d(TAG, "start " + MyGLUtils.getCurrentTimeMS());
        if(!initialized) return;

        // Only the timestamps are set here; the clock, cycle index, pause total and speed keep
        // their values, and reStart is the method that resets them.
        startTime = MyGLUtils.getCurrentTimeMS();
        this.startOffset = startOffset;
        started = true;

        // 执行监听事件
        if (dbAnimationListeners != null) {
            for(int i=0; i<dbAnimationListeners.size(); i++){
                dbAnimationListeners.get(i).onStart();
            }
        }
    }

    @Override
    public void reStart() {
        Log.d(TAG, "reStart " + MyGLUtils.getCurrentTimeMS());
        // Only an animation that was started and has ended can restart; the previous startOffset
        // is kept, so the delay applies again, and onStart is not fired.
        if(!initialized || !started || !ended) {
            return;
        }

        startTime = MyGLUtils.getCurrentTimeMS();
        lastRelateTime = 0;
        lastAnimationTime = 0;
        pauseStartTime = 0;
        pauseTime = 0;
        speedx = 1f;
        repeated = 0;

        reStart = true;
        ended = false;
    }

    @Override
    public boolean isRunning() {
        // Either start or reStart counts as running, but pause or end makes this false.
        return (started || reStart) && !paused && !ended;
    }

    @Override
    public void resume() {
        if(paused){
            paused = false;
            // Paused at 5000 and resumed at 5800 adds 800, so relateTime continues from where it
            // stopped.
            pauseTime += (MyGLUtils.getCurrentTimeMS() - pauseStartTime);
        }
    }

    @Override
    public void speedX(float speedx) {
        // Takes effect from the next sample, since only the elapsed difference is scaled; reStart
        // sets it back to 1.
        this.speedx = speedx;
    }

    public int getTimesType() {
        return timesType;
    }

    public void setTimesType(int timesType) {
        this.timesType = timesType;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isReStart() {
        return reStart;
    }

    public void setReStart(boolean reStart) {
        this.reStart = reStart;
    }

    public boolean isRecoveryAtEnd() {
        return isRecoveryAtEnd;
    }

    public void setIsRecoveryAtEnd(boolean isRecoveryAtEnd) {
        this.isRecoveryAtEnd = isRecoveryAtEnd;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getRepeated() {
        return repeated;
    }

    public void setRepeated(int repeated) {
        this.repeated = repeated;
    }

    public long getDuration() {
        return duration;
    }

    public void addDbAnimationListener(DBAnimationListener animationListener){
        // Uses equals, so these add methods never insert a listener that is already present.
        if(dbAnimationListeners.contains(animationListener)){
            return;
        }
        dbAnimationListeners.add(animationListener);
    }

    public void addDbAnimationListener(int index,DBAnimationListener animationListener){
        if(dbAnimationListeners.contains(animationListener)){
            return;
        }
        // On the default ArrayList, an index past the size throws IndexOutOfBoundsException.
        dbAnimationListeners.add(index, animationListener);
    }

    public void removeDbAnimationListener(DBAnimationListener animationListener){
        dbAnimationListeners.remove(animationListener);
    }
    public void clearDBAnimationListener(){
        dbAnimationListeners.clear();
    }

    public List<DBAnimationListener> getDbAnimationListeners() {
        // Returns the live list, so changes made through it change who is notified.
        return dbAnimationListeners;
    }

    public void setDbAnimationListeners(List<DBAnimationListener> dbAnimationListeners) {
        // Replaces the list every notification loop reads; those loops skip notifying when it is
        // null.
        this.dbAnimationListeners = dbAnimationListeners;
    }
}
