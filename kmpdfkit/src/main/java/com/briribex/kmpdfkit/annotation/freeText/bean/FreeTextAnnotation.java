/*
 * Holds one free-text annotation: the rectangle goes to the Annotation base, while the text, font
 * name, font size and text color stay in public fields.
 */
package com.briribex.kmpdfkit.annotation.freeText.bean;

import android.graphics.PointF;

import com.briribex.kmpdfkit.annotation.Annotation;

/**
 * FreeText定位大小参考左下角，用来存储参数
 */
public class FreeTextAnnotation extends Annotation {
    public String content;            //注释内容
    public String font_name;          //字体名称
    public float font_size;           //字体大小
    public float[] textColor;         //注释文字颜色

    public FreeTextAnnotation(float x0, float y0, float x1, float y1,int _type, String content,
                              String font_name, float font_size,float[] color) {
        super(x0, y0, x1, y1, _type);
        this.content=content;
        this.font_name=font_name;
        this.font_size=font_size;
        textColor=color;
    }

    /**
     * Returns a new point at the inherited left and bottom edges, so the anchor is the lower-left
     * corner.
     */
    public PointF getPosition(){
        return new PointF(left,bottom);
    }
}
