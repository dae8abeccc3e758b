package com.briribex.kmpdfkit.textselector.bean;

import android.graphics.PointF;

/**
 * One selectable character: its four corners in page units, the character, its size, and its
 * running index on the page.
 */
public class ShowChar {
	public PointF TopLeftPosition = null;
	public PointF TopRightPosition = null;
	public PointF BottomLeftPosition = null;
	public PointF BottomRightPosition = null;
	public char character = ' ';
	public float charWidth = 0;
	public float charHeight = 0;
	public int Index = 0;
}
