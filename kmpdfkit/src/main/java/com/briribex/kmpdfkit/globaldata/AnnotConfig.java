/*
 * Holds the settings used when creating annotations as public fields that other code reads and
 * writes directly. The settings cover shapes, text markups, ink, free text, stamps and signatures.
 * Every color field starts from one static color that is parsed once, and the widths and text
 * sizes come from KMScreenUtil.dp2px when an instance is built. Several KMPDFMenuItem fields hold
 * the menu item currently tied to each kind of annotation, and mDrawingCache keeps ink strokes.
 * The class has no methods, so callers must keep related fields consistent.
 */
package com.briribex.kmpdfkit.globaldata;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.briribex.kmpdfkit.annotation.stamp.StampConfig;
import com.briribex.kmpdfkit.annotation.stamp.StampType;
import com.briribex.kmpdfkit.annotation.stamp.TextStampConfig;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 注释参数配置
 */
public class AnnotConfig {

    public enum DrawType {
        NORMAL_PEN,     // 普通笔
        MARKER_PEN      // 马克笔.手写笔，区别于普通笔
    }

    // 背景颜色
    public int pdfBgColor[] = {0xff, 0xff, 0xff};    // pdf文档背景颜色

    // 形状
    public enum ShapeAnnotationType {
        SQUARE, CIRCLE, LINE, ARROW
    }

    /**
     * Static and set when the class loads, so each instance's color fields copy it at
     * construction; assigning it later affects only instances created afterwards.
     */
    private static int defaultColor = Color.parseColor("#DD2C00");
    public ShapeAnnotationType shapeType = ShapeAnnotationType.SQUARE;

    public int shapeAnnotLineColor = defaultColor;      // 线条颜色
    public int shapeAnnotLineAlpha = 255;               // 线条透明度
    public int shapeAnnotFillColor = defaultColor;      // 填充颜色
    /**
     * Fill alpha starts at 0 while the line alpha starts at 255, so on that same 0–255 scale a new
     * shape's fill color is set but has no visible effect.
     */
    public int shapeAnnotFillAlpha = 0;                   // 填充透明度
    /**
     * Evaluated once per instance by KMScreenUtil.dp2px, not recomputed on each use.
     */
    public float shapeAnnotLineWidth = KMScreenUtil.dp2px(1.3f);       // 线条宽度pt
    public String shapeAnnotContent = "";               // 评论内容

    public KMPDFMenuItem shapeAnnotKMPDFMenuItem;       // 实时同步形状注释中的item


    // 马克笔
    public enum MarkerPenType {
        NULL, HIGH_LIGHT, UNDER_LINE, STRIK_EOUT, INK, SIGN_EDIT, COPY_TEXT, SQUIGGLY
    }

    /**
     * Defaults to INK, although the enum also holds the text-markup kinds and NULL.
     */
    public MarkerPenType markerPenType = MarkerPenType.INK;

    public int markerPenColor_hightlight = defaultColor;     // 线条颜色
    /**
     * The markup alphas start at 100, compared with 255 for ink, so highlights and lines default
     * to partly transparent.
     */
    public int markerPenAlpha_hightlight = 100;               // 线条透明度

    public int markerPenColor_underline = defaultColor;     // 线条颜色
    public int markerPenAlpha_underline = 100;               // 线条透明度

    public int markerPenColor_strikeout = defaultColor;     // 线条颜色
    public int markerPenAlpha_strikeout = 100;               // 线条透明度

    public int markerPenColor_squiggly = defaultColor;     // 线条颜色
    public int markerPenAlpha_squiggly = 100;               // 线条透明度

    public int markerPenColor_ink = defaultColor;
    public int markerPenAlpha_ink = 255;
    public float markerPenSize_ink = KMScreenUtil.dp2px(3.3f);

    /**
     * These paints are not created here and stay null until other code assigns them.
     */
    public Paint markerPenPaint_highlight, markerPenPaint_underline, markerPenPaint_strikeout, markerPenPaint_squiggly, markerPenPaint_ink;

    /**
     * Each ArrayList is one stroke's points; being a stack, pop or peek gives the most recently
     * pushed stroke.
     */
    public Stack<ArrayList<PointF>> mDrawingCache = new Stack<>();       // 笔记画笔缓存

    public KMPDFMenuItem markupKMPDFMenuItem;           // 实时同步标记注释中的item
    public KMPDFMenuItem deleteMarkupKMPDFMenuItem;     // 删除划线标注
    public KMPDFMenuItem inkKMPDFMenuItem;              // 笔迹

    // 文本注释
    public boolean isBlod_freeText = false;
    public boolean isItalic_freeText = false;
    public String typeface_freeText = "Courier";
    public Typeface typeface;
    public int alpha__freeText = 255;
    public int color__freeText = defaultColor;
    /**
     * The int cast truncates the float from dp2px toward zero, for example 10.5 becomes 10.
     */
    public int textSize__freeText = (int) KMScreenUtil.dp2px(4f);
    /**
     * The _paste fields copy the free-text set, so the pasted text can carry its own style without
     * changing the normal free-text defaults.
     */
    public String typeface_freeText_paste = "Courier";
    public Typeface typeface_paste;
    public int alpha__freeText_paste = 255;
    public int color__freeText_paste = defaultColor;
    public int textSize__freeText_paste = (int) KMScreenUtil.dp2px(4f);
    public String freetext_paste = "";
    public KMPDFMenuItem freetextKMPDFMenuItem;         // 长按创建复制的文本注释

    // 印章
    public StampType stampType = StampType.NULL;
    /**
     * Starts at a fixed standard stamp resource, while stampType itself starts at NULL.
     */
    public StampConfig.STANDARD_STAMP_RES standardStampImageRes = StampConfig.STANDARD_STAMP_RES.PDF_STAMP_ACCEPTED;
    public String imageStampPath = "";
    /**
     * The image stamp can be given as a path, which defaults to empty, or as a bitmap, which
     * defaults to null.
     */
    public Bitmap imageStampBitmap = null;
    /**
     * Stays null until a text stamp configuration is assigned.
     */
    public TextStampConfig currnetTextStampConfig = null;
    public boolean isPastePic = false;

    // 笔记
    public KMPDFMenuItem noteKMPDFMenuItem;             // 实时同步笔记中的item

    // 复制长按创建的注释
    public KMPDFMenuItem longPressBlankKMPDFMenuItem;     // 实时同步长按空白处创建的注释的item

    // 图章
    public KMPDFMenuItem stampKMPDFMenuItem;

    // 签名
    public Bitmap chooseSignPictureBitmap;
    public String chooseSignPicturePath;

    public KMPDFMenuItem signatureKMPDFMenuItem;

    public KMPDFMenuItem linkKMPDFMenuItem;
}
