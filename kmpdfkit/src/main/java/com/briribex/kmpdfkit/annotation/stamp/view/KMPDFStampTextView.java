package com.briribex.kmpdfkit.annotation.stamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;

import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The look of a text stamp: a filled, outlined shape holding the stamp text and, below it, an
 * optional date/time line, all taken from a TextStampConfig.
 */
public class KMPDFStampTextView extends View {

    /**
     * Outline of the stamp: a rectangle, or a rectangle with an arrow point on its left or right.
     */
    public enum Shape {
        RECT, LEFT_RECT, RIGHT_RECT
    }

    /**
     * The date/time line: NULL shows TextStampConfig.dateStr as given (none when empty); the
     * others show the current date and/or time in their pattern.
     */
    public enum TimeType {
        NULL(null), DATE("yyyy/MM/dd"), TIME("HH:mm"), DATE_TIME("yyyy/MM/dd HH:mm");

        private final String pattern;

        TimeType(String pattern) {
            this.pattern = pattern;
        }
    }

    private final TextStampConfig config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public KMPDFStampTextView(Context context, TextStampConfig config) {
        super(context);
        this.config = config;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The config the stamp is drawn from.
     */
    public TextStampConfig getConfig() {
        return config;
    }

    /**
     * The date/time line the stamp shows; empty or null for none.
     */
    public String getDateLine() {
        if (config.timeType == TimeType.NULL) {
            return config.dateStr;
        }
        return new SimpleDateFormat(config.timeType.pattern).format(new Date());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String date = getDateLine();
        paint.setTextSize(20 * density);
        float width = paint.measureText(config.content == null ? "" : config.content);
        float height = paint.getFontSpacing();
        if (!TextUtils.isEmpty(date)) {
            paint.setTextSize(11 * density);
            width = Math.max(width, paint.measureText(date));
            height += paint.getFontSpacing();
        }
        float padding = 8 * density;
        height += 2 * padding;
        // Room for the arrow point of LEFT_RECT / RIGHT_RECT.
        width += 2 * padding + (config.shape == Shape.RECT ? 0 : height / 2);
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 2 * density;
        float left = stroke / 2, top = stroke / 2;
        float right = getWidth() - stroke / 2, bottom = getHeight() - stroke / 2;
        float arrow = (bottom - top) / 2;
        Path path = new Path();
        if (config.shape == Shape.LEFT_RECT) {
            path.moveTo(left, top + arrow);
            path.lineTo(left + arrow, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left + arrow, bottom);
            left += arrow;
        } else if (config.shape == Shape.RIGHT_RECT) {
            path.moveTo(left, top);
            path.lineTo(right - arrow, top);
            path.lineTo(right, top + arrow);
            path.lineTo(right - arrow, bottom);
            path.lineTo(left, bottom);
            right -= arrow;
        } else {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
        path.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(config.bgColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(config.lineColor);
        canvas.drawPath(path, paint);

        // Text is centred between the shape's straight sides.
        String date = getDateLine();
        float padding = 8 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(config.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * density);
        float y = padding - paint.ascent();
        canvas.drawText(config.content == null ? "" : config.content, (left + right) / 2, y, paint);
        if (!TextUtils.isEmpty(date)) {
            y += paint.descent();
            paint.setTextSize(11 * density);
            canvas.drawText(date, (left + right) / 2, y - paint.ascent(), paint);
        }
    }
}
