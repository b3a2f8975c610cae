/*
 * Names for the asynchronous tasks that open or close the calling, incoming and living views; each
 * open name has a matching close name.
 */
package me.torrenor.mobilecg.constant;

/**
 *  通话界面显示
 */
public class CallEventAyncTasks {

    public static final String TASK_OPEN_CALLING_VIEW = "showCallingView";

    public static final String TASK_OPEN_INCOMING_VIEW = "showIncomingView";

    public static final String TASK_OPEN_LIVING_VIEW = "showLivingView";

    public static final String TASK_CLOSE_LIVING_VIEW = "closeLivingView";

    public static final String TASK_CLOSE_CALLING_VIEW = "closeCallingView";

    public static final String TASK_CLOSE_INCOMING_VIEW = "closeIncomingView";

}
