/*
 * Line annotation with arrowheads. lineType picks one of the four ARROW constants, start and end
 * are the line's endpoints kept apart from the bounding rectangle, and the base gets a null fill
 * color and zero fill alpha.
 */
package com.briribex.kmpdfkit.annotation.shape.bean;

import android.graphics.PointF;

/**
 * 线条标注
 */
public class ArrowAnnotation extends ShapeAnnotation {
    public static final int ARROW_NULL=0; //没箭头
    public static final int ARROW_END=1;//终点有箭头
    public static final int ARROW_START=2;//起点有箭头
    /**
     * Numerically, 3 equals ARROW_END | ARROW_START.
     */
    public static final int ARROW_START_END=3;//起点终点都有箭头

    public int lineType;
    public PointF start;          //线的起点
    public PointF end;            //线的终点
    public ArrowAnnotation(float x0, float y0, float x1, float y1,int _type, int lineType,float x,float y,float x1_,float y1_,
                            float[] contentColor, int alpha, float lineWidth, String content) {
        super(x0, y0, x1, y1, _type, contentColor, alpha, null, 0, lineWidth, content);
        this.lineType=lineType;
        start= new PointF(x,y);
        end= new PointF(x1_,y1_);
    }
}
