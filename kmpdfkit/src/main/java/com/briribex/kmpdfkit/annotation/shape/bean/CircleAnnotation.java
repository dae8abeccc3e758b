/*
 * Circle shape annotation that adds no state and passes every argument, fill color and fill alpha
 * included, straight to ShapeAnnotation.
 */
package com.briribex.kmpdfkit.annotation.shape.bean;

/**
 * 圆圈标注
 */
public class CircleAnnotation extends ShapeAnnotation {
   public CircleAnnotation(float x0, float y0, float x1, float y1,int _type, float[] contentColor, int alpha,float[] fillColor, int fillAlpha, float lineWidth, String content) {

       super(x0, y0, x1, y1, _type, contentColor, alpha, fillColor, fillAlpha, lineWidth, content);
   }
}
