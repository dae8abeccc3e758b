package com.briribex.kmpdfkit.annotation.shape.bean;

import android.graphics.PointF;

/**
 * 线条标注
 */
public class LineAnnotation extends ShapeAnnotation {
    /**
     * Values for lineType, the same as ArrowAnnotation's constants.
     */
    public static final int ARROW_NULL = 0; //没箭头
    public static final int ARROW_END = 1;//终点有箭头
    public static final int ARROW_START = 2;//起点有箭头
    public static final int ARROW_START_END = 3;//起点终点都有箭头

    public int lineType;
    public PointF start;          //线的起点
    public PointF end;            //线的终点

    /**
     * @param x0            注释在文档中的位置
     * @param _type         注释的类型
     * @param lineType      线的类型，箭头
     * @param x             线的起点
     * @param x1_           线的终点
     * @param contentColor  线条颜色
     * @param alpha         透明度（颜色）
     * @param lineWidth     线条宽度
     * @param content       注释的内容
     */
    public LineAnnotation(float x0, float y0, float x1, float y1, int _type, int lineType, float x, float y, float x1_, float y1_,
                           float[] contentColor, int alpha, float lineWidth, String content) {
        // Passes null fillColor and fillAlpha 0, since a line has nothing to fill.
        super(x0, y0, x1, y1, _type, contentColor, alpha, null, 0, lineWidth, content);
        this.lineType = lineType;
        // Endpoints are kept apart from the x0..y1 bounding rect.
        start = new PointF(x, y);
        end = new PointF(x1_, y1_);
    }
}
