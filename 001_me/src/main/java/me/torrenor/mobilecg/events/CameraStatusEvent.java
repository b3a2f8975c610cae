/*
 * Stores the open flag through BaseEvent.setData, so receivers read it as a Boolean with getData;
 * needToast is fixed at construction.
 */
package me.torrenor.mobilecg.events;

/**
 * The own camera opened (data true) or closed (false); needToast asks the call state to tell the
 * user.
 */
public class CameraStatusEvent extends BaseEvent<Boolean> {
    private boolean needToast;

    public CameraStatusEvent(boolean data, boolean needToast) {
        setData(data);
        this.needToast = needToast;
    }

    public boolean isNeedToast() {
        return needToast;
    }
}
