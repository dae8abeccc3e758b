/*
 * Abstract file-pick request: pick() hands itself to the support object if one was given, and
 * subclasses receive the chosen Uri through onPick.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.net.Uri;

public abstract class FilePicker {

	private final FilePickerSupport support;

	FilePicker(FilePickerSupport _support) {
		support = _support;
	}

	void pick() {
		if (support != null)
			support.performPickFor(this);
	}

	public abstract void onPick(Uri uri);

	public interface FilePickerSupport {
		void performPickFor(FilePicker picker);
	}
}
