/*
 * Holds one Bitmap with every method synchronized on the holder; recycle() skips a null or already
 * recycled bitmap but always clears the reference.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.graphics.Bitmap;

public class BitmapHolder {
	private Bitmap mBitmap;

	public synchronized void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public synchronized Bitmap getBitmap() {
		return mBitmap;
	}

	public synchronized void recycle() {
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		mBitmap = null;
	}

	public synchronized boolean isNotRecycled() {
		return mBitmap != null && !mBitmap.isRecycled();
	}
}
