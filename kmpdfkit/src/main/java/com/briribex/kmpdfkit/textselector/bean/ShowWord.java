/*
 * One word of selectable text: its characters and bounding box. The class can return the joined
 * characters, the box as a RectF, and whether the word contains CJK ideographs.
 */
package com.briribex.kmpdfkit.textselector.bean;

import android.graphics.RectF;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowWord {
	public List<ShowChar> WordData = null;
	public float wordTop = 0;
	public float wordBottom = 0,wordLeft = 0,wordRight = 0;
	@Override
	public String toString() {
		return "ShowWord Worddata=[" + getWordData() + "]";
	}
	public String getWordData() {
		String worddata = "";
		if (null != WordData && WordData.size() != 0) {
			for (ShowChar c : WordData) {
				worddata = worddata + c.character;
			}
			return worddata;
		}
		return worddata;
	}
	public boolean isChinese(){
		// The range U+4E00 to U+9FA5 covers the CJK Unified Ideographs; find() succeeds if any one
		// character is in range, so a mixed word also counts.
		String regEx = "[\\u4e00-\\u9fa5]+";  
		Pattern p = Pattern.compile(regEx);  
		Matcher m = p.matcher(getWordData());  
		if (m.find()){
			return true;
		}
		return false;
	}
	public RectF getRectF(){
		// RectF takes left, top, right and bottom, which differs from the order the fields are
		// declared in.
		return new RectF(wordLeft, wordTop,wordRight, wordBottom);
	}
}
