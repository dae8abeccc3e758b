package com.briribex.kmpdfkit.annotation.shape.bean;

import com.briribex.kmpdfkit.annotation.Annotation;

/**
 * 图形标注，在不同注释类型时需变化
 */
public class ShapeAnnotation extends Annotation {
    public float[] contentColor;         //线条颜色
    public int alpha;                  //透明度
    /**
     * Null for lines and arrows, which pass fillAlpha 0 along with it.
     */
    public float[] fillColor;//填充颜色
    public int fillAlpha;
    public float lineWidth;             //线条宽度
    public String content;

    /**
     * @param x0            注释在文档中的位置
     * @param _type         注释的类型
     * @param contentColor  线条颜色
     * @param alpha         透明度（颜色）
     * @param lineWidth     线条宽度
     * @param content       注释的内容
     */
    public ShapeAnnotation(float x0, float y0, float x1, float y1, int _type, float[] contentColor, int alpha,
                           float[] fillColor, int fillAlpha, float lineWidth, String content) {
        super(x0, y0, x1, y1, _type);
        // Arrays are kept by reference; a caller changing them later changes this annotation.
        this.contentColor = contentColor;
        this.lineWidth = lineWidth;
        this.alpha = alpha;
        this.content = content;
        this.fillAlpha = fillAlpha;
        this.fillColor = fillColor;
    }
}
