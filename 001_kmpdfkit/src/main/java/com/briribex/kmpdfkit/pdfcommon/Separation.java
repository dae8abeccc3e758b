package com.briribex.kmpdfkit.pdfcommon;

/**
 * A colour separation of a page: its name and its colour as RGBA and as CMYK.
 */
public class Separation {
	public String name;
	public int rgba;
	public int cmyk;

	public Separation(String name, int rgba, int cmyk) {
		this.name = name;
		this.rgba = rgba;
		this.cmyk = cmyk;
	}
}
