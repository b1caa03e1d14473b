/*
 * Decodes bitmaps from file paths in three ways: at full size, with a caller-given sample ratio,
 * or with a power-of-two sample size chosen so the larger side comes near a maximum. The
 * size-limited path reads the file twice, once for bounds only and once to decode. I/O errors are
 * logged when Logger is enabled and yield null.
 */
package com.lanriro.ebookreader.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanriro.ebookreader.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageManager {
	
	private final static String TAG = "ImageManager";
	
	public static Bitmap getImageFromSDCardWithMaxSize(String imagePath, int imageMaxSize){
		Bitmap bm = null;
		File file = new File(imagePath);
		// Read only the image bounds first to pick a power-of-two sample size
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(file)) {
				BitmapFactory.decodeStream(in, null, option);
			}
			
			int scale = 1 ;
			
			// The ratio is rounded to the nearest power of two: max 1000 and a 3000x2000 image
			// give log(1000/3000)/log(0.5) ≈ 1.58, rounded to 2, so scale 4 and a 750x500 bitmap.
			if (option.outHeight > imageMaxSize || option.outWidth > imageMaxSize){
				scale = (int)Math.pow(2,(int)Math.round(Math.log(imageMaxSize /
					   (double)Math.max(option.outHeight, option.outWidth))
						/ Math.log(0.5)));
			}
			
			// Decode with inSampleSize that reduces size of image proportionally
			option = new BitmapFactory.Options();
			option.inSampleSize=scale;	
			try (FileInputStream in = new FileInputStream(file)) {
				bm = BitmapFactory.decodeStream(in, null, option);
			}
			
		} catch (IOException e) {
			if (Logger.getEnabled())
				Log.e(TAG, "Exception: "+e.toString());
		}
		return bm;
	}
	
	public static Bitmap getImageFromSDCard(String imagePath){
		return BitmapFactory.decodeFile(imagePath);
	}
	
	/**
	 * The ratio is passed straight to inSampleSize, so 2 decodes half the width and height.
	 */
	public static Bitmap getImageFromSDCardWithRatio(String imagePath, int scaleDownRatio){
		Bitmap bm = null;
		try (FileInputStream fi = new FileInputStream(imagePath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize =  scaleDownRatio;
			bm = BitmapFactory.decodeStream(new BufferedInputStream(fi), null, options);
		}catch (IOException e) {
			if (Logger.getEnabled())
				Log.e(TAG, "Exception: "+e.toString());
		}
		return bm;
	}
}
