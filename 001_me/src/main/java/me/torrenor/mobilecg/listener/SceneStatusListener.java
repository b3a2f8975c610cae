/*
 * Called with a scene index when that scene is created or prepared.
 */
package me.torrenor.mobilecg.listener;

public interface SceneStatusListener {
  public void onSceneCreate(int sceneIndex);

  public void onPrepareScene(int sceneIndex);

}
