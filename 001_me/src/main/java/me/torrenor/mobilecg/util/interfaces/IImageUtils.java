package me.torrenor.mobilecg.util.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

import me.torrenor.voip.VoipImage;

public interface IImageUtils {

    /**
     * There are two getScaledSize overloads: this one takes raw dimensions, and the other reads
     * the size from a path.
     */
    Point getScaledSize(int width, int height, int maxSizeLimit);

    VoipImage convertImageToVoipImage(String imgPath);

    void setBackgroundResShape(View view, int resId);

    void setBackgroundResBitmap(View view, int resId);

    /**
     * 释放部分与内存有关的资源
     *
     * @param view
     */
    void destroyBackgroundResource(View view);

    /**
     * 释放drawable所占用的资源
     *
     * @param drawable
     */
    void releaseDrawable(Drawable drawable);

    Bitmap getCircleBitmap(Bitmap bitmap, int ALPHA);

    /**
     * 根据输入的宽高来返回一张调整后大小的bitmap，这里假设最大边才是真正的屏幕上的边
     *
     * @param srcbitmap
     * @param width
     * @param height
     * @return
     */
    Bitmap resizeBitmap(Bitmap srcbitmap, int width, int height);

    Bitmap resizeBitmap(String filePath, int maxSize);

    Point getScaledSize(String imgPath, int defaultMaxSize);

    Point getSuitableSize(int realWidth, int realHeight, int maxWidth, int maxHeight);

    /**
     * 获取fresco所需要的配置文件
     * @param context
     * @param disableCache
     * @return
     */
    ImagePipelineConfig getImagePipelineConfig(Context context, boolean disableCache);

    /**
     * 接收一个图片连接，返回该图片缓存到fresco中的文件名字
     * @param url
     * @return
     * eg. imageloader_9aec55b1b0ac2c7604c0d3161583c35
     */
    String getFrescoImageCacheFileName(String url);

    /**
     * 获取本地图片的Bitmap
     * @param filePath
     * @param oWidth
     * @param oHeight
     * @param bitmapSetter
     */
    void getBitmapFromLocal(String filePath, int oWidth, int oHeight, BitmapSetter bitmapSetter);

    /**
     * 获取图片url对应的Bitmap，通过bitmapSetter返回
     * @param url
     * @param oWidth
     * @param oHeight
     * @param bitmapSetter
     */
    void getBitmapByUrl(String url, int oWidth, int oHeight, BitmapSetter bitmapSetter);

    /**
     * 获取裁剪规格后的本地图片bitmap
     * @param filePath
     * @param oWidth
     * @param oHeight
     * @return
     */
    Bitmap getBitmapFromLocal(String filePath, int oWidth, int oHeight);

    int isRotatedImage(String filepath);

    /**
     * As with cropBitmap's recycle flag, true lets the source bitmap be recycled, so callers must
     * not use it afterwards.
     */
    Bitmap rotateBitmap(Bitmap bitmap, int angle, boolean recyle);

    /**
     * crop bitmap to fit the screen ratio
     *
     * @param bitmap: original imag
     * @param recycle: need to recycle the original image or not
     * 当输入宽大于高的时候，返回长宽比为16:9的图片
     * 当输入高大于宽的时候，返回长宽比为9:16的图片
     * @return
     */
    Bitmap cropBitmap(Bitmap bitmap, int width, int height, boolean recycle);

    byte[] getBitmapData(Bitmap bitmap);

    String compress(String curFile, int maxLength);

    void saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format);

    void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format);

    /**
     * Argument order differs between overloads. Here radius follows the output size; in the others
     * it sits between isCutCenter and isFitCenter.
     */
    Bitmap getGaussBlurBitmap(Bitmap ori, int outWidth, int outHeight, int radius, boolean cutCenter, boolean fitCenter, boolean rotate270);

    Point getImageSize(String path);

    Bitmap getGaussBlurBitmap(Bitmap bmp, boolean isCutCenter, int radius, boolean isFitCenter, boolean isRotated270);

    Bitmap getGaussBlurBitmap(Bitmap bmp, boolean isCutCenter, int radius, boolean isFitCenter);

    /**
     * resize the bitmap to a certain scale so that its longest solid obtains the expectable length
     * (1) will return bitmap with its longest side smaller or equals to expectable length
     * (2) will return itself if the expectable length is larger than the longest side
     *
     * @param bitmap: input bitmap
     * @param length: expectable length
     * @return
     */
    Bitmap resizeDownBySideLength(Bitmap bitmap, int length, boolean recycle);

    /**
     * The recycle flags here and on resizeBitmapByScale follow the same rule: a recycled source
     * must not be reused.
     */
    Bitmap resizeDownAndCropCenter(Bitmap bitmap, int desiredSize, boolean recycle);

    Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle);

    /**
     * 进行翻转
     */
    byte[] mirrorYuv(byte[] srcData, int width, int height);

    /**
     * The caller supplies the destination buffer, and a byte array is also returned.
     */
    byte[] rotateYUV(byte[] dstData, byte[] srcData, int width, int height, int degree);

    /**
     * Writes into outData and returns nothing, so outData must be large enough for the cropped
     * frame. For YUV420SP, as getYuv420SP produces, a 640x480 frame needs 640 * 480 * 3 / 2 =
     * 460800 bytes.
     */
    void cropYuv(byte[] outData, byte[] srcData, int width, int height, int xoff, int yoff, int newWidth, int newHeight);

    byte[] getYuv420SP(Bitmap bitmap);

    String getImageMD5(String originMD5);

    /**
     *
     * 传入的是合成好的头像，返回的是原图的头像，且背景是透明的
     *
     * @param path
     * @return Bitmap 原图的头像
     */
    Bitmap getCombinedAvatarBitmap(String path);

    Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height, float cornerRadius);

    /**
     * The overlay is drawn at x, y with the given size and matrix. recycle follows the same rule
     * as the other bitmap methods.
     */
    Bitmap createBitmap(Bitmap base, Bitmap overlay, int x, int y, int overlayWidth, int overlayHeight, Matrix matrix, boolean recycle);

    /**
     * Takes a destination bitmap as well as the source, so callers can reuse an existing output
     * bitmap.
     */
    Bitmap rotate270AndMirrorBitmap(Bitmap srcBitmap, Bitmap dstBitmap);

    /**
     * rotate image for x-axis
     * @param intArr
     * @return
     */
    int[] rotate270AndMirror(int[] intArr, int tempInt[], int width, int height);

    /**
     * rotate image for x-axis
     * @param intArr
     * @return
     */
    int[] rotate90(int[] intArr, int tempInt[], int width, int height);

    Bitmap centerCropBitmap(Bitmap bitmap);

    Bitmap getSquareBitmap(Bitmap originBitmap);

    /**
     * Receives results from the getBitmapFromLocal and getBitmapByUrl variants that return void.
     * imgUrl tells which request the bitmap answers.
     */
    interface BitmapSetter {
        void setBitmap(String imgUrl, Bitmap bitmap);
    }
}
