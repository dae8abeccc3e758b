/*
 * A resizable, draggable free-text annotation box, drawn as a dashed frame with four corner dots
 * around wrapped text, which switches to an inline EditText on long press. Geometry is held as the
 * view's rectangle in parent coordinates (currentL/T/R/B) and as four corner hit-rectangles in
 * local coordinates; the text area is inset by TOUCHBOUNDS + GAP on every side. In SHOW mode,
 * touch moves set translateX/translateY and request layout, and onLayout applies that delta once,
 * either to the whole rectangle or to the grabbed corner's edges. onMeasure sizes the box from the
 * text the first time, or again after setText. In EDIT mode, text changes grow the box to the
 * right and down on a posted pass.
 */
package com.briribex.kmpdfkit.annotation.freeText.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.pdfcommon.KMPDFStaticLayout;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

public class KMPDFFreeTextEditView extends ViewGroup implements GestureDetector.OnGestureListener {

    private static final String TAG = "KMPDFFreeTextEditView";

    private String content = "";
    private String fontName = "Helvetica";
    private float fontSize = KMScreenUtil.dp2px(13.3f);
    private int textColor = Color.RED;
    private int textAlpha = 0xFF;
    private Typeface typeface;
    private int frameColor = Config.annotViewFrameLineColor;
    /**
     * Corner hit-rectangles are in the view's own coordinates, each TOUCHBOUNDS square; the left
     * and top ones stay at the origin, and only the right and bottom ones move as the box changes
     * size.
     */
    private RectF leftTopRectF; // 左上
    private RectF rightTopRectF; // 右上
    private RectF leftBottomRectF; // 左下
    private RectF rightBottomRectF; // 右下
    /**
     * Used as the outer inset twice per side together with GAP, so an empty box is 2*TOUCHBOUNDS +
     * 2*GAP wide and high; onLayout will not shrink past that.
     */
    public static final float TOUCHBOUNDS = KMScreenUtil.dp2px(11.6f); // 触控的区域大小
    private float nodeRadius = KMScreenUtil.dp2px(3.3f); // 节点圆点的半径
    private float mMinWidth = 0, mMinHeight = 0;
    public static final float GAP = KMScreenUtil.dp2px(3.3f); // 扩大的空间，便于点击修改
    private Paint linePaint;
    private TextPaint contentPaint;
    private Paint nodePaint;
    private int contentMinWidth, contentMinHeight; // 内容空间最小空间
    private float oldX, oldY;
    private float translateX = 0, translateY = 0; // 每次移动的距离
    /**
     * Chosen on ACTION_DOWN by tapOnNode and read by onLayout; TAP_NULL means the whole box is
     * moved rather than resized, and it also tells drawContent that no corner drag is in progress.
     */
    private int tapNodeIndex = TAP_NULL; // 记录点击的节点： 0- 移动， 1- 左上，2- 右上，3- 左下，4- 右下

    /**
     * False means the next onMeasure resizes the box from the text; set false by setText and true
     * by setInitRectF or after a measure with a non-zero parent size.
     */
    private boolean isInited = false; // 是否已经初始化
    private float initX = 0, initY = 0, initWidth = 0, initHeight = 0;
    private float currentL, currentT, currentR, currentB; // 控件左、上、右、下位置
    private int staticLayoutMinWidth = 0; // 用于绘制StaticLayout的最小宽度
    /**
     * Alternates on each onLayout call, so only every other call applies the pending move; if the
     * layout() call inside onLayout enters onLayout again, that nested call takes the else branch
     * and only lays out the edit box.
     */
    private boolean changeToLayout = true; // 用于控制layout，避免在layout中调整大小时循环layout

    private OnModifyLinsenr modifyLinsenr; // 修改监听器
    public EditText mEditText;
    private ViewGroup.LayoutParams mEditTextLayoutParam; // 内部编辑控件布局参数
    private GestureDetector mGestureDetector; // 手势检测器
    private int parentWidth;
    private int parentHeight; // 父类控件的高度
    /**
     * Computed once from the default fontSize when the object is built, so later setFontSize calls
     * do not change it; it is the smallest text width used when sizing from content.
     */
    private float EDITMODE_INITWIDTH = fontSize * 3; // 在编辑模式下的合理初始大小
    private Mode mode;
    /**
     * 输入法管理器
     */
    private InputMethodManager imm;

    private OnLongPressListener longPressListener;


    private final static int LEFT_TOP = 1, RIGHT_TOP = 2, LEFT_BOTTOM = 3, RIGHT_BOTTOM = 4, TAP_NULL = 0; // 缩放节点
    public enum Mode {
        SHOW, EDIT
    }
    public enum Status {
        UNSAVE, SAVING, SAVED
    }

    private static final float SPACING_MULT = 1.0f;
    private static final float SPACING_ADD = 0.0f;

    private float contentHeight; // 内容区域高度
    private float contentWidth; // 内容区域宽度

    private KMPDFStaticLayout myStaticLayout;
    /**
     * 修改内容时使用的标记
     */
    private int modifyIndex = -1;
    public void setModifyIndex (int modifyIndex) {
        this.modifyIndex = modifyIndex;
    }
    public int getModifyIndex () {
        return modifyIndex;
    }

    /**
     * 标记状态
     */
    private Status status = Status.UNSAVE;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getLineFeedContent () {
        return lineFeedContent;
    }
    /**
     * Written in two places: afterTextChanged stores the raw edited text, and every drawContent
     * overwrites it with the wrapped text from KMPDFStaticLayout.
     */
    private String lineFeedContent; // 处理换行后的文本（处理过换行的文字， 添加了换行符保存）

    /**
     * 获取内容区域高度
     */
    public float getContentHeight() {
        return contentHeight;
    }

    /**
     * 获取内容区域宽度
     */
    public float getContentWidth() {
        return contentWidth;
    }

    public Mode getMode () {
        return mode;
    }

    public void setMode (Mode mode) {
        this.mode = mode;
    }

    public KMPDFFreeTextEditView(Context context) {
        this(context, null);
    }

    public KMPDFFreeTextEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMPDFFreeTextEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }


    public void setTypeface (Typeface typeface) {
        if (typeface == null) return;

        this.typeface = typeface;
        mEditText.setTypeface(typeface);
        contentPaint.setTypeface(typeface);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Changes only the paints; the box keeps its size, unlike changeFontSize.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        contentPaint.setTextSize(this.fontSize);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSize);
    }

    /**
     * 字体变化需要调整View
     */
    public void changeFontSize(float fontSize) {
        this.fontSize = fontSize;
        contentPaint.setTextSize(this.fontSize);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSize);
        // 需重新计算宽、高
        StaticLayout myStaticLayout = new StaticLayout(content, contentPaint, (int) (currentR - currentL - (2 * TOUCHBOUNDS) - (2 * GAP)), Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, true);
        translateY = myStaticLayout.getHeight() - (currentB - currentT - (2 * TOUCHBOUNDS) - (2 * GAP));
        tapNodeIndex = RIGHT_BOTTOM;

    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        // The mask has textAlpha in its top byte and all colour bits set, so the result keeps the
        // RGB and ANDs the two alpha bytes. Example: textAlpha 0x80 and colour 0xFFFF0000 give
        // 0x80FF0000.
        this.textColor = textColor & ((textAlpha << 24) + 0x00FFFFFF);
        mEditText.setTextColor(this.textColor);
        contentPaint.setColor(this.textColor);
    }

    public void setTextAlpha(int textAlpha) {
        // Example: alpha 0x40 on 0xFFFF0000 gives 0x40FF0000, pushed to both the edit box and the
        // draw paint.
        this.textAlpha = textAlpha;
        // Replaces the alpha byte, so a higher alpha after a lower one takes effect.
        textColor = (textColor & 0x00FFFFFF) | (textAlpha << 24);
        mEditText.setTextColor(textColor);
        contentPaint.setColor(textColor);
    }

    public int getAlphaValue() {
        return textAlpha;
    }

    public void setText(String content) {
        // The box is resized from the new text on the next measure pass; nothing here requests
        // one.
        this.content = content;
        isInited = false; // 触发初始化
    }

    public String getText() {
        return content;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public void setContentPaint(TextPaint contentPaint) {
        this.contentPaint = contentPaint;
    }

    /**
     * 获取当前位置（内容左下角x，y）
     */
    public PointF getCurrentXY() {
        if (mode == Mode.EDIT) {
            return new PointF(currentL + TOUCHBOUNDS + GAP, currentB - TOUCHBOUNDS - GAP);
        } else if (myStaticLayout == null) {
            return null;
        } else {
            return new PointF(currentL + TOUCHBOUNDS + GAP, currentT + TOUCHBOUNDS + GAP + myStaticLayout.getHeight());
        }
    }

    public void setFocus(boolean needFocus) {
        if (needFocus) {
            mEditText.setFocusable(true);
            mEditText.requestFocus();
        } else {
            mEditText.setFocusable(false);
            mEditText.clearFocus();
            showOrHintSoftKeyboard(false);
        }
    }

    public float getCurrentWidth() {
        return currentR - currentL;
    }

    public float getCurrentHeight() {
        return currentB - currentT;
    }

    /**
     * Marks the box as sized, so onMeasure keeps this rectangle instead of computing one from the
     * text.
     */
    public void setInitRectF(float left, float top, float right, float bottom) {
        isInited = true;
        currentL = left;
        currentT = top;
        currentR = right;
        currentB = bottom;
    }

    /**
     * Sets up paints, the corner rectangles, the hidden edit box and the gesture detector; the
     * order matters because initEditText reads textColor and fontSize that the paints also use.
     */
    private void initView() {
        setWillNotDraw(false);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(frameColor);
        // Dash of 6 px on and 4 px off for the frame outline.
        linePaint.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setStyle(Paint.Style.STROKE);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);

        contentPaint = new TextPaint();
        contentPaint.setAntiAlias(true);
        contentPaint.setColor(textColor);
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setTextSize(fontSize);

        initTouchArea();
        initEditText();
        initListener(); // 开启手势监听
    }

    private void initListener() {
        mGestureDetector = new GestureDetector(this);
        // Every new view starts in SHOW mode, so touches are intercepted and the frame is drawn.
        mode = Mode.SHOW;
    }

    /**
     * 设置编辑框的基本属性
     */
    private void initEditText() {
        // initEditText can run more than once, so any earlier edit box is removed before a new one
        // is added.
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mEditText != null) {
            removeView(mEditText);
        }
        mEditText = new EditText(getContext());
        mEditText.setTextColor(textColor); // 初始设置
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize); // 初始设置
        mEditText.setPadding(0, 0, 0, 0);
        mEditText.setBackgroundColor(Color.parseColor("#00ffffff")); // 透明背景
        // Zero extra spacing and a multiplier of 1, matching SPACING_ADD and SPACING_MULT used
        // when drawing, so edit and display wrap to similar heights.
        mEditText.setLineSpacing(0,1);

        mEditTextLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mEditText.setLayoutParams(mEditTextLayoutParam);


        // Stays GONE until measureChildrens or changeToEditMode shows it.
        mEditText.setVisibility(GONE); // 初始为不显示
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    showOrHintSoftKeyboard(false);
                }
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() // 监听mEditText里的文字变化事件
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 内容改变，
                lineFeedContent = content = mEditText.getText().toString(); // 文本内容保存
                // Captured now from the current left edge and parent width; a negative result,
                // such as a box starting past the parent edge, is clamped to 0 below.
                final int maxLayoutWidth = (int) (parentWidth - currentL - (2 * TOUCHBOUNDS) - (2 * GAP));
                mEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        StaticLayout myStaticLayout = new StaticLayout(content, contentPaint, maxLayoutWidth > 0 ? maxLayoutWidth : 0, Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, true);
                        // 计算文本内容高度
                        int lineCount = myStaticLayout.getLineCount();
                        // Sum over lines of fontSize plus that line's descent. Example: 2 lines at
                        // fontSize 40 with descent 10 each gives 100.
                        contentHeight = 0;
                        for (int i = 0; i < lineCount; i++) {
                            contentHeight += fontSize + myStaticLayout.getLineDescent(i);
                        }

                        // 编辑时尺寸改变，只向右下扩大
                        float maxWidth = EDITMODE_INITWIDTH;
                        for (int i = 0; i < myStaticLayout.getLineCount(); i++) {
                            maxWidth = maxWidth > myStaticLayout.getLineWidth(i) ? maxWidth : myStaticLayout.getLineWidth(i) + 5;
                        }
                        // Left and top stay fixed, so the box grows or shrinks only on its right
                        // and bottom; setBounds then moves the corner rectangles to match.
                        currentR = maxWidth + currentL + (2 * TOUCHBOUNDS) + (2 * GAP);
                        currentB = myStaticLayout.getHeight() + currentT + (2 * TOUCHBOUNDS) + (2 * GAP);
                        setBounds();
                    }
                });
            }
        });
        addView(mEditText);
    }

    /**
     * 初始化触控区域
     */
    private void initTouchArea() {
        leftTopRectF = new RectF(0, 0, TOUCHBOUNDS, TOUCHBOUNDS);
        rightTopRectF = new RectF(TOUCHBOUNDS + (2 * GAP), 0, (2 * TOUCHBOUNDS) + (2 * GAP), TOUCHBOUNDS);
        leftBottomRectF = new RectF(0, TOUCHBOUNDS + (2 * GAP), TOUCHBOUNDS, (2 * TOUCHBOUNDS) + (2 * GAP));
        rightBottomRectF = new RectF(TOUCHBOUNDS + (2 * GAP), TOUCHBOUNDS + (2 * GAP), (2 * TOUCHBOUNDS) + (2 * GAP),
                (2 * TOUCHBOUNDS) + (2 * GAP));
    }

    /**
     * 改变触控区域边界位置（当初始化或内容发生改变时调用）
     */
    private void changeBounds(float w, float h) {
        rightTopRectF.left += w;
        rightTopRectF.right += w;
        leftBottomRectF.top += h;
        leftBottomRectF.bottom += h;
        rightBottomRectF.left += w;
        rightBottomRectF.right += w;
        rightBottomRectF.top += h;
        rightBottomRectF.bottom += h;
    }

    /**
     * 设置边界值
     */
    private void setBounds() {
        rightTopRectF.left = currentR - currentL - TOUCHBOUNDS;
        rightTopRectF.right = currentR - currentL;
        leftBottomRectF.top = currentB - currentT - TOUCHBOUNDS;
        leftBottomRectF.bottom = currentB - currentT;
        rightBottomRectF.left = currentR - currentL - TOUCHBOUNDS;
        rightBottomRectF.right = currentR - currentL;
        rightBottomRectF.top = currentB - currentT - TOUCHBOUNDS;
        rightBottomRectF.bottom = currentB - currentT;
    }

    public void setInitPosition(float initX, float initY) {
        this.initX = initX;
        this.initY = initY;
    }

    /**
     * 根据内容起点设置view初始化位置
     */
    public void setInitContentPosition(float initContentX, float initContentY) {
        initX = initContentX - TOUCHBOUNDS - GAP;
        initY = initContentY - TOUCHBOUNDS - GAP;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In EDIT mode touches go through to the edit box; in SHOW mode this view takes them all
        // so it can drag, resize and detect the long press.
        if (mode == Mode.EDIT) {
            return false;
        } else if (mode == Mode.SHOW) { // 在展示模式下，响应当前控件的点击事件。
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the detector first, in both modes, so a long press is detected
        // even though only SHOW mode moves the box.
        mGestureDetector.onTouchEvent(event);
        if (mode == Mode.SHOW) { // 在展示模式下改变控件大小，在编辑模式下， 不改变控件大小。
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Corner hit-testing uses local coordinates, but the drag uses raw screen
                    // coordinates, so the delta is not distorted by the view moving under the
                    // finger.
                    tapOnNode(event.getX(), event.getY());
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Cleared so that later layout passes, for example from text edits, do not
                    // reapply the last drag delta; the drag has ended, so line breaks show again.
                    translateX = 0;
                    translateY = 0;
                    tapNodeIndex = TAP_NULL;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the change since the last move event is stored; onLayout applies it and
                    // then zeroes it.
                    translateX = event.getRawX() - oldX;
                    translateY = event.getRawY() - oldY;
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                    requestLayout();
                    // A plain move only changes the layout position; a resize also changes the
                    // frame and wrap width, so it must be redrawn.
                    if (tapNodeIndex != TAP_NULL) {
                        invalidate(); // 仅在改变大小时需要
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * 按下时触控到4个顶点，会触发对应的位移控制事件，设置对应的标记值
     */
    private void tapOnNode(float x, float y) {
        // Checked in this order, so if corner rectangles overlap on a very small box the first
        // match wins.
        if (leftTopRectF.contains(x, y)) {
            tapNodeIndex = LEFT_TOP;
        } else if (rightTopRectF.contains(x, y)) {
            tapNodeIndex = RIGHT_TOP;
        } else if (leftBottomRectF.contains(x, y)) {
            tapNodeIndex = LEFT_BOTTOM;
        } else if (rightBottomRectF.contains(x, y)) {
            tapNodeIndex = RIGHT_BOTTOM;
        } else {
            tapNodeIndex = TAP_NULL;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on the first measure and after setText; if the parent reports a zero size, isInited
        // stays false and sizing is retried on the next measure.
        if (!isInited) {
            // 设置比例以及初始化控件位置, 第一次加载时
            Rect rect = new Rect();
            if (!"".equals(content)) {
                // Measures the bounds of the first character only, and only when there is text;
                // for empty text the Rect stays zero.
                contentPaint.getTextBounds(content, 0, 1, rect);
            }
            contentMinWidth = rect.width();
            contentMinHeight = rect.height();
            mMinWidth = contentMinWidth + (2 * GAP) + (2 * TOUCHBOUNDS);
            mMinHeight = contentMinHeight + (2 * GAP) + (2 * TOUCHBOUNDS);

            // 计算初始宽度
            parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Wraps the text at the width left of the parent after initX and the insets, then uses
            // the widest line (at least EDITMODE_INITWIDTH) and the layout height as the text
            // size.
            if ((parentWidth != 0) && (parentHeight != 0)) {
                //预处理文本换行
                int maxLayoutWidth = (int) (parentWidth - initX - (2 * TOUCHBOUNDS) - (2 * GAP));
                StaticLayout myStaticLayout = new StaticLayout(content, contentPaint, maxLayoutWidth > 0 ? maxLayoutWidth : 0, Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, true);

                initWidth = EDITMODE_INITWIDTH;
                for (int i = 0; i < myStaticLayout.getLineCount(); i++) {
                    initWidth = initWidth > myStaticLayout.getLineWidth(i) ? initWidth : myStaticLayout.getLineWidth(i) + 5;
                }
                initHeight = myStaticLayout.getHeight();
                // The corners go back to the empty box first, so a new text's size replaces the old one.
                initTouchArea();
                changeBounds(initWidth, initHeight);

                isInited = true;
            }
            // Runs whether or not the size was computed, so with a zero parent size the box is the
            // empty-box size at initX, initY.
            currentL = initX;
            currentT = initY;
            currentR = initX + rightTopRectF.right;
            currentB = initY + rightBottomRectF.bottom;
        }
        // The edit box is only measured in EDIT mode; in SHOW mode it stays unmeasured and GONE.
        if (mode == Mode.EDIT) { // 编辑模式下，测量编辑框
            measureChildrens(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureChildrens(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are EXACTLY the text area, the box size minus the inset on each side.
        int width = MeasureSpec.makeMeasureSpec((int) (currentR - currentL - (2 * TOUCHBOUNDS) - (2 * GAP)), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec((int) (currentB - currentT - (2 * TOUCHBOUNDS) - (2 * GAP)), MeasureSpec.EXACTLY);
        mEditText.measure(width, height);
        // Covers a switch to EDIT by setMode alone: the first measure in EDIT mode shows the box,
        // loads the text, focuses it and opens the keyboard.
        if (mEditText.getVisibility() == GONE) {
            mEditText.setVisibility(VISIBLE);
            mEditText.setText(content);
            mEditText.setFocusable(true);
            mEditText.requestFocus();
            showOrHintSoftKeyboard(true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changeToLayout) {
            changeToLayout = false;
            switch (tapNodeIndex) {
                // No corner grabbed, so all four edges move by the same delta and the size is
                // unchanged.
                case TAP_NULL:
                    currentL += translateX;
                    currentT += translateY;
                    currentR += translateX;
                    currentB += translateY;
                    break;
                case LEFT_TOP:
                    // 宽度仍大于最小值时才移动左边
                    if (currentR - currentL - translateX > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentL += translateX;
                        // Moving the left edge right by dx shrinks the box, so the right-hand
                        // corners move left by dx in local coordinates.
                        changeBounds(-translateX, 0);
                    }
                    // 高度仍大于最小值时才移动顶边
                    if (currentB - currentT - translateY > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentT += translateY;
                        changeBounds(0, -translateY);
                    }
                    break;
                case RIGHT_TOP:
                    // 高度仍大于最小值时才移动顶边
                    if (currentB - currentT - translateY > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentT += translateY;
                        changeBounds(0, -translateY);
                    }
                    // 宽度仍大于最小值时才移动右边
                    if (currentR - currentL + translateX > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentR += translateX;
                        changeBounds(translateX, 0);
                    }
                    break;
                case LEFT_BOTTOM:
                    // 宽度仍大于最小值时才移动左边
                    if (currentR - currentL - translateX > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentL += translateX;
                        changeBounds(-translateX, 0);
                    }
                    // 高度仍大于最小值时才移动底边
                    if (currentB - currentT + translateY > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentB += translateY;
                        changeBounds(0, translateY);
                    }
                    break;
                case RIGHT_BOTTOM:
                    // 宽度仍大于最小值时才移动右边
                    if (currentR - currentL + translateX > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentR += translateX;
                        changeBounds(translateX, 0);
                    }
                    // 高度仍大于最小值时才移动底边
                    if (currentB - currentT + translateY > (2 * TOUCHBOUNDS) + (2 * GAP)) {
                        currentB += translateY;
                        changeBounds(0, translateY);
                    }
                    break;
                default:
                    break;
            }
            // Each delta is applied once; a later layout pass without a new move keeps the rect.
            translateX = 0;
            translateY = 0;
            // Calls layout with the new rectangle, truncated to ints, so the view itself moves or
            // resizes in its parent.
            layout((int) currentL, (int) currentT, (int) currentR, (int) currentB);
        } else {
            changeToLayout = true;
            if (mode == Mode.EDIT) { // 编辑模式下，布局编辑框
                layoutChildren(changed, l, t, r, b);
            }
        }
    }

    private void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // The edit box fills the text area, inset by TOUCHBOUNDS + GAP from every side of the box.
        mEditText.layout((int) (TOUCHBOUNDS + GAP), (int) (TOUCHBOUNDS + GAP), (int) (currentR - currentL - TOUCHBOUNDS - GAP),
                (int) (currentB - currentT - TOUCHBOUNDS - GAP));
    }

    public void setOnModifyListener(OnModifyLinsenr modifyLinsenr) {
        this.modifyLinsenr = modifyLinsenr;
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw draws the child edit box; the frame, corners and text are drawn only in SHOW
        // mode, so in EDIT mode only the edit box shows the text.
        super.draw(canvas);
        if (mode == Mode.SHOW) {
            drawLine(canvas);
            drawNode(canvas);
            drawContent(canvas);
        }
    }

    private void drawContent(Canvas canvas) {
        canvas.save();
        canvas.translate(TOUCHBOUNDS + GAP, TOUCHBOUNDS + GAP);
        // rightTopRectF.left is the box width minus TOUCHBOUNDS, so this equals the text-area
        // width; it is clamped to 0 for a collapsed box.
        staticLayoutMinWidth = (int) (rightTopRectF.left - TOUCHBOUNDS - (2 * GAP));
        staticLayoutMinWidth = staticLayoutMinWidth > 0 ? staticLayoutMinWidth : 0;


        /**
         * 拖拽过程引入换行符，引起一系列的连锁反应
         * 过程中去除，拖拽完成时保留
         */
        String shown = content;
        // While a corner is held, the text is drawn without line breaks so it re-wraps freely to
        // the changing width.
        if (tapNodeIndex != TAP_NULL) {
            // Only the drawn copy loses them; the content keeps the typed line breaks.
            shown = content.replace("\n",""); //滑动时去除
        }

        myStaticLayout = new KMPDFStaticLayout(shown, contentPaint, staticLayoutMinWidth, Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, true);
        // 缩放时，控制绘制区域
        canvas.clipRect(0, 0, currentR-currentL - (2 * TOUCHBOUNDS) - (2 * GAP) , currentB-currentT - (2 * TOUCHBOUNDS) - (2 * GAP) , Region.Op.INTERSECT);
        myStaticLayout.draw(canvas);

        lineFeedContent = myStaticLayout.getLineFeedContent(); //获取换行后的文本

        // 计算文本内容高度
        int lineCount = myStaticLayout.getLineCount();
        // A single line reports its measured text width; several lines report the wrap width,
        // since they fill it.
        if (lineCount == 1) {
            contentWidth = contentPaint.measureText(shown);
        } else {
            contentWidth = staticLayoutMinWidth;
        }

        contentHeight = 0;
        for (int i = 0; i < lineCount; i++) {
            contentHeight += fontSize + myStaticLayout.getLineDescent(i);
        }
        canvas.translate(-TOUCHBOUNDS - GAP, -TOUCHBOUNDS - GAP);
        canvas.restore();
    }

    private void drawLine(Canvas canvas) {
        canvas.save();
        // The frame passes through the centres of the corner rectangles, so the dots below sit on
        // its corners.
        float x0 = TOUCHBOUNDS / 2, x1 = rightTopRectF.left + TOUCHBOUNDS / 2;
        float y0 = TOUCHBOUNDS / 2, y1 = leftBottomRectF.top + TOUCHBOUNDS / 2;
        canvas.drawRect(x0, y0, x1, y1, linePaint);
        canvas.restore();
    }

    /**
     * 绘制四角的节点
     */
    private void drawNode(Canvas canvas) {
        canvas.save();
        float ox = leftTopRectF.left + TOUCHBOUNDS / 2, oy = leftTopRectF.top + TOUCHBOUNDS / 2;
        canvas.drawCircle(ox, oy, nodeRadius, nodePaint);
        ox = rightTopRectF.left + TOUCHBOUNDS / 2;
        oy = rightTopRectF.top + TOUCHBOUNDS / 2;
        canvas.drawCircle(ox, oy, nodeRadius, nodePaint);
        ox = leftBottomRectF.left + TOUCHBOUNDS / 2;
        oy = leftBottomRectF.top + TOUCHBOUNDS / 2;
        canvas.drawCircle(ox, oy, nodeRadius, nodePaint);
        ox = rightBottomRectF.left + TOUCHBOUNDS / 2;
        oy = rightBottomRectF.top + TOUCHBOUNDS / 2;
        canvas.drawCircle(ox, oy, nodeRadius, nodePaint);
        canvas.restore();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        changeToEditMode();
        if (longPressListener != null) {
            longPressListener.longPress();
        }
    }

    /**
     * 切换到编辑模式，显示编辑框并获取焦点
     */
    public void changeToEditMode() {
        // Visibility is set before requestLayout, so the next measure finds the edit box VISIBLE
        // and skips measureChildrens' own show-and-focus step.
        mode = Mode.EDIT;
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setText(content);
        requestLayout();
        // Puts the edit box last among the children so it is drawn on top.
        mEditText.bringToFront();
        mEditText.setFocusable(true);
        mEditText.requestFocus();
        showOrHintSoftKeyboard(true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * 设置显示系统虚拟键盘的方式
     *
     * @param show true 显示，false 隐藏
     */
    public void showOrHintSoftKeyboard(boolean show) {
        if (show) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses this view's window token, so it works even after the edit box has lost
            // focus.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    interface OnModifyLinsenr {
        void beforeModify();

        void afterModify();
    }

    public void setOnLoogPressListener(OnLongPressListener loogPressListener) {
        this.longPressListener = loogPressListener;
    }

    public interface OnLongPressListener {
        void longPress();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
