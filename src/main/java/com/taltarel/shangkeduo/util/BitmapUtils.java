/*
 * Bitmap helpers. scaleBitmap resizes a bitmap toward requested sides with a matrix, optionally
 * keeping aspect ratio. saveBitmap writes a bitmap as a quality-80 JPEG into the avatar folder
 * from PathUtils.
 */
package com.taltarel.shangkeduo.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Bitmap图像缩放
 * 
 */
public class BitmapUtils {

	/**
	 * 图片按比例大小压缩
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight, boolean fitCenter) {
		// Scales when either side reaches its requested size. For example, a 1000x100 bitmap for
		// 200x200 gets ratios 0.2 and 2.0 and becomes a stretched 200x200; with fitCenter both
		// ratios become 0.2, giving 200x20. Otherwise the input is returned unchanged.
		if (bitmap.getWidth() >= reqWidth || bitmap.getHeight() >= reqHeight) {
			// For example, 200 / 3000 gives 0.0666 after truncation.
			float ratioWidth = new BigDecimal(reqWidth).divide(new BigDecimal(bitmap.getWidth()), 4, BigDecimal.ROUND_DOWN).floatValue(); // 保留4位小数，向下截断
			float ratioHeight = new BigDecimal(reqHeight).divide(new BigDecimal(bitmap.getHeight()), 4, BigDecimal.ROUND_DOWN).floatValue();
			// Keeping the smaller ratio on both axes makes the result fit inside reqWidth x
			// reqHeight with its aspect ratio kept.
			if (fitCenter) {
				if (ratioWidth < ratioHeight) {
					ratioHeight = ratioWidth;
				} else {
					ratioWidth = ratioHeight;
				}
			}
			Matrix matrix = new Matrix();
			matrix.postScale(ratioWidth, ratioHeight);
			// The filter flag smooths resampling. The returned bitmap may be the same object as
			// the input.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

    public static void saveBitmap(Bitmap bitmap, String saveName) {
        String root = PathUtils.getAvatarDir();
        File dir = new File(root);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // saveName is appended directly to the directory path, which ends in '/'. Passing "tmp"
        // writes the file that getAvatarTmpPath names, and an existing file there is overwritten.
        File avatarTmpFile = new File(root + saveName);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(avatarTmpFile));
            // Quality 80 JPEG; the finally block closes the stream if compress or flush throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos); // 压缩并保存
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
