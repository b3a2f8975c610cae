/*
 * Puts the connection flag into BaseEvent, so receivers read it with getData.
 */
package me.torrenor.mobilecg.events;

/**
 * The call connection became good (data true) or bad (false).
 */
public class ConnectionEvent extends BaseEvent<Boolean> {
    public ConnectionEvent(boolean data) {
        setData(data);
    }
}
