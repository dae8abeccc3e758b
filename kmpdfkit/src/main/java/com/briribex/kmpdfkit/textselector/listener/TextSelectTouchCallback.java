package com.briribex.kmpdfkit.textselector.listener;

/**
 * Touch notifications from the text selection overlay while a selection handle is dragged.
 */
public interface TextSelectTouchCallback {
	void selectTouchDown();

	void selectTouchMove();

	void selectTouchUp();

	void setScreenSize(float screenWidth, float screenHeight);
}
