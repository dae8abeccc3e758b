/*
 * Passes watermark add, delete and list requests to the factory's core. Each method first checks
 * the watermark permission, a non-null core and enableOperate. Adding also computes the
 * watermark's width and height from its text or image before handing it on. All three methods are
 * synchronized on the controller, so calls from different threads run one at a time.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.utlis.KMPDFFontUtil;
import com.briribex.kmpdfkit.watermark.KMImageWatermark;
import com.briribex.kmpdfkit.watermark.KMTextWatermark;
import com.briribex.kmpdfkit.watermark.KMWatermark;

/**
 * Watermark相关的Controller
 */
public class KMPDFWatermarkController extends KMPDFAnnotController {

    /**
     * 初始化
     * @param context
     * @param kmpdfFactory
     */
    public KMPDFWatermarkController(Context context, KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    /**
     * 对外接口，添加水印
     * @param watermark 水印对象
     * @return 是否添加
     */
    public synchronized boolean addWatermark(KMWatermark watermark) {
        if (!PermissionConfig.allowsWatermark){
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.core == null) {
            return false;
        }

        if (!enableOperate(KMPDFFactory.ControllerType.WATERMARK))
        {
            return false;
        }

        // Only indices 2 and 3, used as width and height, are filled in. Indices 0 and 1 stay at
        // 0.
        float[] rect = new float[4];
        // type 0 is a text watermark, anything else an image watermark
        if (watermark.getType() == KMWatermark.TYPE_TEXT) {
            TextPaint paint = new TextPaint();
            paint.setTextSize(((KMTextWatermark) watermark).getFontsize());
            Typeface tf = KMPDFFontUtil.getInnerTypeface(context, ((KMTextWatermark) watermark).getFontname());
            paint.setTypeface(tf);
            // The width is the measured text width plus one font size of padding. For example,
            // text measuring 100 at font size 20 gives w = 120 and h = 20.
            float w = paint.measureText(((KMTextWatermark) watermark).getText()) + ((KMTextWatermark) watermark).getFontsize();
            float h = ((KMTextWatermark) watermark).getFontsize();
            rect[2] = w;
            rect[3] = h;
        }
        else {
            // An image watermark's size is taken directly from its own W and H values.
            rect[2] = ((KMImageWatermark) watermark).getW();
            rect[3] = ((KMImageWatermark) watermark).getH();
        }
        watermark.setRect(rect);

        // The watermark now carries its computed rect, and the result is whatever the core
        // reports.
        return kmpdfFactory.core.addWatermark(watermark);
    }

    /**
     * 对外接口，删除水印
     * @param watermarkId 水印id
     * @return 是否成功删除
     */
    public synchronized boolean deleteWatermark(String watermarkId) {
        if (!PermissionConfig.allowsWatermark){
            return false;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.core == null) {
            return false;
        }
        if (!enableOperate(KMPDFFactory.ControllerType.WATERMARK))
        {
            return false;
        }
        // The id is passed through unchanged, and the core decides whether it matches a watermark.
        return kmpdfFactory.core.deleteWatermark(watermarkId);
    }

    /**
     * 对外接口，获取水印列表
     * @return 水印列表
     */
    public synchronized KMWatermark[] getWatermarks() {
        // Every failed gate returns null rather than an empty array, so callers must check for
        // null.
        if (!PermissionConfig.allowsWatermark){
            return null;
        }
        if (kmpdfFactory == null
                || kmpdfFactory.core == null) {
            return null;
        }

        if (!enableOperate(KMPDFFactory.ControllerType.WATERMARK))
        {
            return null;
        }
        return kmpdfFactory.core.getWatermarks();
    }
}
