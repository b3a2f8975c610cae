/*
 * Registry of ILifeCycle objects with add, remove and clear-all operations.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

public interface ILifeCycleManager {
    void registerLifeCycle(ILifeCycle lifeCycle);
    void unregisterLifeCycle(ILifeCycle lifeCycle);
    void clearAllLifeCycleObjs();
}
