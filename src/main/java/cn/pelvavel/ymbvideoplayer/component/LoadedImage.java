/*
 * Holds a video thumbnail Bitmap so the Video objects built by the providers and DBManager can
 * carry it.
 */
package cn.pelvavel.ymbvideoplayer.component;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LoadedImage implements Serializable {

	private static final long serialVersionUID = 1L;
	Bitmap mBitmap;
	
	public LoadedImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
