package me.torrenor.mobilecg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipImage;

/**
 * Cache an image bitmap container(YUV, RGB, image) for complex video rendering
 * pipeline. if multiple threads want to use it, get instances for each thread
 * 
 */
public class ImagePackage {

	// ////////////////////////////////////////////////////////////////////////////////
	// single thread instance (we cannot make it single, because at the beginning
	// of initiating ImagePackage, we cannot tell which thread will user utilities
	// this class.)
	Context context;

	IVoipAndroidManager voipAndroidManager;
	IImageUtils imageUtils;

	/**
	 * Every getInstance_ call builds a separate instance, so each thread gets its own reusable
	 * buffers.
	 */
	private ImagePackage(Context context) {
		this.context = context;
		init();
	}

	public static ImagePackage getInstance_(Context context) {
		return new ImagePackage(context);
	}

	void init() {
		voipAndroidManager = VoipAndroidManager.getInstance_(this.context);
		imageUtils = ImageUtils.getInstance_(this.context);
	}

	// //////////////////////////////////////////////////////////////////
	// 常用的各个类型
	byte[] yuv;
	byte[] rgb565;
	Bitmap sourceBitmap;
	Bitmap targetBitmap;
	Matrix matrix = new Matrix();
	RectF sourceRect = new RectF();
	RectF targetRect = new RectF();

	/**
	 * YUV to bitmap, highly cachable.
	 * 
	 * @param out
	 * @return
	 */
	public Bitmap getBitmapFromVoipImage(VoipImage out) {

		// The YUV buffer holds width * height * 3 / 2 bytes, for example 640x480 -> 460800. It is
		// reallocated only when the frame size changes.
		if (yuv == null //
				|| yuv.length != out.width * out.height * 3 / 2) {
			yuv = new byte[out.width * out.height * 3 / 2];
		}

		// RGB_565 uses 2 bytes per pixel, for example 640x480 -> 614400 bytes.
		if (rgb565 == null //
				|| rgb565.length != out.width * out.height * 2) {
			rgb565 = new byte[out.width * out.height * 2];
		}

		if (sourceBitmap == null //
				|| sourceBitmap.getWidth() != out.width //
				|| sourceBitmap.getHeight() != out.height//
				|| !sourceBitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
			sourceBitmap = Bitmap.createBitmap(out.width, out.height,
					Bitmap.Config.RGB_565);
		}

		Bitmap bitmap = voipAndroidManager.createBitmapWithVoipImage(out, yuv,
				rgb565, sourceBitmap);
		return bitmap;
	}

	/**
	 * create bitmap with targetWidth and targetHeight.
	 * 
	 * @param targetWidth
	 * @param targetHeight
	 * @param rotate
	 * @return
	 */
	public Bitmap createBitmap(float targetWidth, float targetHeight,
			float rotate) {

		// Returns null until getBitmapFromVoipImage has filled sourceBitmap at least once.
		if (sourceBitmap == null) {
			return null;
		}

		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();

		float sx = (float) targetWidth / w;// 计算缩放率，新尺寸除原始尺寸
		float sy = (float) targetHeight / h;

		matrix.reset();
		// post-concatenation applies the scale first and then rotates about the origin.
		matrix.postScale(sx, sy);
		matrix.postRotate(rotate);// 添加旋转

		sourceRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		targetRect.set(0, 0, targetWidth, targetHeight);

		// targetRect becomes the bounding box of the scaled and rotated source. With a 320x240
		// target and a 90 degree rotation, the result is 240x320.
		matrix.mapRect(targetRect, sourceRect);

		// Rotations that are not multiples of 90 degrees give fractional bounds, so they are
		// rounded to whole pixels here.
		int neww = Math.round(targetRect.width());
		int newh = Math.round(targetRect.height());

		if (targetBitmap == null //
				|| targetBitmap.getWidth() != neww //
				|| targetBitmap.getHeight() != newh//
				|| !targetBitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
			targetBitmap = Bitmap.createBitmap(neww, newh,
					Bitmap.Config.RGB_565);
		}

		Bitmap bitmap = imageUtils.createBitmap(sourceBitmap, targetBitmap, 0,
				0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
				true);

		return bitmap;
	}

}
