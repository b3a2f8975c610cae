/*
 * Saves a VoipImage to a gzip-compressed file and reads it back, and renders one to a rotated
 * JPEG. writeToFile and readFromFile share one format built from writeInt/writeString and
 * readInt/readString: a 2-byte pair count, key/value pairs as length-prefixed strings of 2-byte
 * chars, a 4-byte data length, then the raw bytes, all integers big-endian. convertToImage asks
 * the VoIP manager for a bitmap and scales, rotates and compresses it. Errors in reading and
 * writing are printed, not thrown.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IVoipImageHandler;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.voip.VoipImage;

public class VoipImageHandler implements IVoipImageHandler {
	
	private Context context_;
	
	IVoipAndroidManager voipAndroidManager;
	
	IImageUtils imageUtils;
	
	private VoipImageHandler(Context context) {
		context_ = context;
		init_();
	}
	
	/**
	 * Builds a new handler on every call; nothing is cached.
	 */
	public static VoipImageHandler getInstance_(Context context) {
		return new VoipImageHandler(context);
	}
	
	private void init_() {
		voipAndroidManager = VoipAndroidManager.getInstance_(context_);
		imageUtils = ImageUtils.getInstance_(context_);
	}

	@Override
	public void writeToFile(String file, VoipImage image) {
		OutputStream os = null;
		try {
			File file2 = new File(file);
			file2.createNewFile();
			// The header count written next is 4, matching the four key/value pairs; readFromFile
			// uses it as its loop bound.
			os = new FileOutputStream(file);
			// compress
			GZIPOutputStream zos = new GZIPOutputStream(os);
			// args len
			writeInt(zos, 4, 2);
			// write width
			writeString(zos, "w");
			writeString(zos, String.valueOf(image.width));
			// write height
			writeString(zos, "h");
			writeString(zos, String.valueOf(image.height));
			// write rotation
			writeString(zos, "rotate");
			writeString(zos, String.valueOf(image.rotation));
			// write if it is front camera
			writeString(zos, "front");
			writeString(zos, image.isFrontCamera ? "t" : "f");
			// write data
			writeInt(zos, image.width * image.height * 3 / 2, 4);
			// Data length is width*height*3/2, so a 640x480 image writes 460800 bytes, preceded by
			// that length as 4 bytes.
			zos.write(image.data, 0, image.height * image.width * 3 / 2);
			
			// Closing the gzip stream writes its trailer, which readFromFile's GZIPInputStream
			// needs to read the file as complete.
			zos.flush();
			zos.close();
			os.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the lowest len bytes of i, high byte first: i=0x0102 with len 2 gives 0x01 then 0x02;
	 * bits above len bytes are dropped.
	 */
	private void writeInt(OutputStream os, int i, int len) throws IOException {
		for (int j = 0; j < len; j++) {
			os.write((i >> ((len - j - 1) * 8)) & 0xFF);
		}
	}
	
	/**
	 * Length then each char, all as 2-byte values: "w" becomes 00 01 00 77.
	 */
	private void writeString(OutputStream os, String s) throws IOException {
		writeInt(os, s.length(), 2);
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			writeInt(os, c, 2);
		}
	}
	
	private String readString(InputStream is) throws Exception {
		int len = readInt(is, 2);
		StringBuffer rlt = new StringBuffer();
		for (int i = 0; i < len; i++) {
			rlt.append((char)readInt(is, 2));
		}
		return rlt.toString();
	}
	
	/**
	 * Inverse of writeInt: bytes 0x01, 0x02 with len 2 sum to 0x0100 + 0x02 = 258.
	 */
	private int readInt(InputStream is, int len) throws IOException {
		int ret = 0;
		for (int i = 0; i < len; i++) {
			int val = is.read();
			ret += val << ((len - i - 1) * 8);
		}
		return ret;
	}
	
	@Override
	public VoipImage readFromFile(String file) {
		FileInputStream inputStream = null;
		try {
			VoipImage image = new VoipImage();
			inputStream = new FileInputStream(file);
			GZIPInputStream is = new GZIPInputStream(inputStream);
			// args len
			int argsLen = readInt(is, 2);
			// Keys other than the four known ones are read and ignored; a missing key leaves that
			// VoipImage field at its default.
			for (int i = 0; i < argsLen; i++) {
				String arr = readString(is);
				String val = readString(is);
				Utils.debugFormat("VoipImageHandler %s %s", arr, val);
				if ("w".equals(arr)) {
					image.width = Integer.parseInt(val);
				} else if ("h".equals(arr)) {
					image.height = Integer.parseInt(val);
				} else if ("rotate".equals(arr)) {
					image.rotation = Integer.parseInt(val);
				} else if ("front".equals(arr)) {
					image.isFrontCamera = "t".equals(val);
				}
			}
			int dataLen = readInt(is, 4);
			image.data = new byte[dataLen];
			int totalRead = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full; end of
			// stream first raises an IOException.
			while (totalRead < dataLen) {
				int len =  is.read(image.data, totalRead, dataLen - totalRead);
				if (len < 0) {
					throw new IOException("Unexpected end of image data");
				}
				totalRead += len;
			}
			is.close();
			return image;
		} catch (Exception e) {
			// Any failure, including a short or malformed file, yields null.
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void convertToImage(String file, VoipImage image) throws IOException {
		int width = image.width;
		int height = image.height;
		
		Bitmap videoImage = voipAndroidManager.createBitmapWithVoipImage(image);
		File imageFile = new File(file);
		imageFile.createNewFile();

		// The VoIP bitmap is scaled onto a width-by-height RGB_565 bitmap before rotating.
		Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas();
		canvas.setBitmap(tmpBitmap);
		canvas.drawBitmap(videoImage, new Rect(0, 0, videoImage.getWidth(), videoImage.getHeight()), new Rect(0, 0, width, height), null);
		canvas.save();
		canvas.restore();

		Matrix matrix = new Matrix();
		// Rotation counts quarter turns: 1 gives 90 degrees, 3 gives 270.
		matrix.postRotate(90 * image.rotation);
		Bitmap bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, width, height, matrix, true);

		// JPEG quality 80, written to the same path the caller gave.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(new File(file)));
	}

}
