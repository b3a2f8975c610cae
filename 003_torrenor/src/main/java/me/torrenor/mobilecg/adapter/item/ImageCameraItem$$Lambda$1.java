/*
 * Runnable that holds one ImageCameraItem and calls its playAnimation_ when run. Each factory call
 * builds a new wrapper.
 */
package me.torrenor.mobilecg.adapter.item;

final class ImageCameraItem$$Lambda$1 implements Runnable {
    private final ImageCameraItem item;

    private ImageCameraItem$$Lambda$1(ImageCameraItem imageCameraItem) {
        this.item = imageCameraItem;
    }

    private static Runnable get$Lambda(ImageCameraItem imageCameraItem) {
        return new ImageCameraItem$$Lambda$1(imageCameraItem);
    }

    @Override
    public void run() {
        this.item.playAnimation_();
    }

    public static Runnable lambdaFactory$(ImageCameraItem imageCameraItem) {
        return new ImageCameraItem$$Lambda$1(imageCameraItem);
    }
}
