package com.briribex.kmpdfkit.pdfcommon;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A StaticLayout that can also give its text with a line break at every place it wrapped.
 */
public class KMPDFStaticLayout extends StaticLayout {

	public KMPDFStaticLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
							 float spacingmult, float spacingadd, boolean includepad) {
		super(source, paint, width, align, spacingmult, spacingadd, includepad);
	}

	/**
	 * The laid-out text with a '\n' after every line that does not already end with one, except
	 * the last.
	 */
	public String getLineFeedContent() {
		CharSequence text = getText();
		StringBuilder sb = new StringBuilder();
		int lineCount = getLineCount();
		for (int i = 0; i < lineCount; i++) {
			CharSequence line = text.subSequence(getLineStart(i), getLineEnd(i));
			sb.append(line);
			if (i < lineCount - 1 && (line.length() == 0 || line.charAt(line.length() - 1) != '\n'))
				sb.append('\n');
		}
		return sb.toString();
	}
}
