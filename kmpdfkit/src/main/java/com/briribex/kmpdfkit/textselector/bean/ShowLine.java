/*
 * One line of selectable text: its words and its vertical bounds. getLineData joins every
 * character of every word, and a null or empty word list gives an empty string.
 */
package com.briribex.kmpdfkit.textselector.bean;

import java.util.List;

public class ShowLine {
	public List<ShowWord> characterArr = null;
	public float LineTop = 0;
	public float LineBottom = 0;
	@Override
	public String toString() {
		return "ShowLine Linedata=[" + getLineData() + "]";
	}
	public String getLineData(){
		String  linedata = "";
		if(null!=characterArr&&characterArr.size()!=0){
			for(ShowWord w:characterArr){
				for(ShowChar c:w.WordData){
					linedata = linedata+c.character;
				}
			}
			return linedata;
		}
		return linedata;
	}
}
