/*
 * ImageView that always tells the view system it fully covers its bounds.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.widget.ImageView;

class OpaqueImageView extends ImageView {
	public OpaqueImageView(Context c) {
		super(c);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
