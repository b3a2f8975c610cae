package me.torrenor.mobilecg.events;

/**
 * A call that came in while the app was in the background ended: back to the home screen.
 */
public class BackToDestopEvent {
}
