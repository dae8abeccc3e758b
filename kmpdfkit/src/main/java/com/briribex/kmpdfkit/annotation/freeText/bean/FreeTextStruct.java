/*
 * Ties a position in the document to the edit view that shows its free text. Each time a view is
 * given, by a constructor or by setFreeTextEditView, the view's text color is copied into a
 * four-float array.
 */
package com.briribex.kmpdfkit.annotation.freeText.bean;

import android.graphics.PointF;

import com.briribex.kmpdfkit.annotation.freeText.view.KMPDFFreeTextEditView;

/**
 * 记录定位到文档的位置和view
 */
public class FreeTextStruct {
    public PointF position;
    String content;
    boolean bold;
    boolean italic;
    public String font_name;          //字体名称
    public float font_size;           //字体大小
    /**
     * Only a placeholder, since both constructors replace it with the color read from the view.
     */
    public float[] font_color=new float[]{1,0,0,0};//注释文字颜色
    public KMPDFFreeTextEditView freeTextEditView;
    public FreeTextStruct(float x0, float y0, String content,String font_name, float font_size,
                          KMPDFFreeTextEditView freeTextEditView) {
        this.position = new PointF(x0,y0);
        this.content=content;
        this.font_name=font_name;
        this.font_size=font_size;
        this.freeTextEditView=freeTextEditView;
        int color=freeTextEditView.getTextColor();
        // Splits the packed ARGB int into R, G, B, A values from 0 to 255; for example 0xFF336699
        // gives {51, 102, 153, 255}.
        font_color=new float[]{(color&0x00ff0000)>>16,(color&0x0000ff00)>>8,color&0x000000ff,(color&0xff000000)>>>24};

    }
    /**
     * Same as the first constructor, but content is left null.
     */
    public FreeTextStruct(float x0, float y0,String font_name, float font_size,
                          KMPDFFreeTextEditView freeTextEditView) {
        this.position = new PointF(x0,y0);
        this.font_name=font_name;
        this.font_size=font_size;
        this.freeTextEditView=freeTextEditView;
        int color=freeTextEditView.getTextColor();
        font_color=new float[]{(color&0x00ff0000)>>16,(color&0x0000ff00)>>8,color&0x000000ff,(color&0xff000000)>>>24};

    }

    public void setFreeTextEditView(KMPDFFreeTextEditView freeTextEditView) {
        this.freeTextEditView=freeTextEditView;
        int color=freeTextEditView.getTextColor();
        font_color=new float[]{(color&0x00ff0000)>>16,(color&0x0000ff00)>>8,color&0x000000ff,(color&0xff000000)>>>24};

        // The font name is refreshed from the view here, but font_size keeps its earlier value.
        this.font_name=freeTextEditView.getFontName();
    }
}
