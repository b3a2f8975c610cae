/*
 * Wraps a HostAction in a Runnable whose run calls cacheHostIP_, so an executor can run the
 * caching; instances come only from create.
 */
package me.torrenor.mobilecg.actions;

final class HostActionCacheHostIpTask implements Runnable {
    private final HostAction hostAction;

    private HostActionCacheHostIpTask(HostAction hostAction) {
        this.hostAction = hostAction;
    }

    private static Runnable createRunnable(final HostAction hostAction) {
        return new HostActionCacheHostIpTask(hostAction);
    }

    @Override
    public void run() {
        hostAction.cacheHostIP_();
    }

    public static Runnable create(HostAction hostAction) {
        return createRunnable(hostAction);
    }
}
