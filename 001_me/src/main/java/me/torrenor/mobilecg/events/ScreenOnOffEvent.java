/*
 * Carries one on flag, set in the constructor and read through isOn(), with no other logic.
 */
package me.torrenor.mobilecg.events;

/**
 * The screen is to stay on (true, while recording or playing) or may turn off.
 */
public class ScreenOnOffEvent {
    private boolean on;

    public ScreenOnOffEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
