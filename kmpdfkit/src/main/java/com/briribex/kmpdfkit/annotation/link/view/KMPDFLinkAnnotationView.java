package com.briribex.kmpdfkit.annotation.link.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain view that marks a link area with a translucent blue fill and always lays itself out at the
 * rectangle given to setLayout, ignoring the bounds its parent passes.
 */
public class KMPDFLinkAnnotationView extends View {

    private Rect rect;

    public KMPDFLinkAnnotationView(Context context) {
        this(context, null);
    }

    public KMPDFLinkAnnotationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFLinkAnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before layout or getRectF, because both read rect.
     */
    public void setLayout(Rect rect){
        this.rect = rect;
    }

    public Rect getRect(){
        return rect;
    }

    public RectF getRectF(){
        return new RectF(rect.left,rect.top, rect.right,rect.bottom);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        //#1E0071EE
        canvas.drawColor(Color.parseColor("#1E0071EE"));
        // The fill goes down before the view's own drawing, so that drawing appears over it.
        super.draw(canvas);
    }
}
