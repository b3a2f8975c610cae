package me.torrenor.mobilecg.gameengine.bone;

/**
 * Controls a timed animation. Progress follows elapsed clock time, not how many times doAnimation
 * is called.
 */
public interface IDBAnimation {
    /**
     * 进行动画
     */
    void doAnimation();

    /**
     * 结束动画
     */
    void end();

    /**
     * 暂停动画
     */
    void pause();

    /**
     * 开始动画
     *
     * @param offset 动画延迟时间
     */
    void start(long offset);

    /**
     * 重新开始动画
     */
    void reStart();

    /**
     *  返回动画是否正在执行
     */
    boolean isRunning();

    /**
     *   返回是否已执行结束
     */
    boolean isEnded();

    /**
     * 返回动画是否已执行过
     */
    boolean isStarted();

    /**
     * 恢复动画执行
     */
    void resume();

    /**
     * 动画加速
     */
    void speedX(float speedx);
}
