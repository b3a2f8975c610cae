package me.torrenor.mobilecg.events;

/**
 * A scene was created.
 */
public class SceneCreateResultEvent {
}
