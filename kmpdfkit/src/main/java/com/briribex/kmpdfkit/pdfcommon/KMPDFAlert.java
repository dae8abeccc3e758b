package com.briribex.kmpdfkit.pdfcommon;

/**
 * An alert raised by the document's script: title, message, icon and button group, and the button
 * the user pressed, which the reply carries back.
 */
public class KMPDFAlert {
	public final String title;
	public final String message;
	public final int iconType;
	public final int buttonGroupType;
	public int buttonPressed;

	public KMPDFAlert(String title, String message, int iconType, int buttonGroupType, int buttonPressed) {
		this.title = title;
		this.message = message;
		this.iconType = iconType;
		this.buttonGroupType = buttonGroupType;
		this.buttonPressed = buttonPressed;
	}
}
