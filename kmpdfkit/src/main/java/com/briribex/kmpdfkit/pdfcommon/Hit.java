package com.briribex.kmpdfkit.pdfcommon;

/**
 * What a tap on a page hit.
 */
public enum Hit {
	Nothing,
	Widget
}
