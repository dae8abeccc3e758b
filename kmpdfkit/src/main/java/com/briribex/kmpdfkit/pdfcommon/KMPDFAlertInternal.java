/*
 * Mirrors KMPDFAlert field for field so an alert can pass between the app's form and the engine's.
 * The package-private constructor copies from a KMPDFAlert and toAlert builds a new one back, with
 * buttonPressed left mutable so a reply can carry the chosen button.
 */
package com.briribex.kmpdfkit.pdfcommon;

/**
 * The engine's form of KMPDFAlert.
 */
public class KMPDFAlertInternal {
	public final String title;
	public final String message;
	public final int iconType;
	public final int buttonGroupType;
	public int buttonPressed;

	public KMPDFAlertInternal(String title, String message, int iconType, int buttonGroupType, int buttonPressed) {
		this.title = title;
		this.message = message;
		this.iconType = iconType;
		this.buttonGroupType = buttonGroupType;
		this.buttonPressed = buttonPressed;
	}

	KMPDFAlertInternal(KMPDFAlert alert) {
		this(alert.title, alert.message, alert.iconType, alert.buttonGroupType, alert.buttonPressed);
	}

	KMPDFAlert toAlert() {
		return new KMPDFAlert(title, message, iconType, buttonGroupType, buttonPressed);
	}
}
