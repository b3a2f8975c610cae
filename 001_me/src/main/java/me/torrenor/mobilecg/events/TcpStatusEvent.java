/*
 * Carries one status flag, set in the constructor and read through isStatus().
 */
package me.torrenor.mobilecg.events;

/**
 * The state of the connection a live show needs (false: lost).
 */
public class TcpStatusEvent {
    private boolean status;

    public TcpStatusEvent(boolean status) {
        this.status = status;
    }

    public boolean isStatus() {
        return status;
    }
}
