package com.briribex.kmpdfkit.pdfcommon;

import android.view.View;

/**
 * Work applied to each child page view by ReaderView.applyToChildren.
 */
public interface ViewMapper {
	void applyToView(View view);
}
