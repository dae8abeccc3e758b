/*
 * Hosts a single EditText for editing a PDF text form field in place. Callers set the field
 * rectangle with setLayout and the zoom with setScale before the first measure. The widget's size
 * is the rectangle's width and height times the scale, and measuring, layout and the frame drawing
 * all derive from it. Field flags select single-line or multi-line, read-only, and alignment;
 * setLineFeed must be called before setAlign because alignment reads isLineFeed. Attaching to a
 * window focuses the editor and shows the soft keyboard, and losing focus or detaching hides it.
 */
package com.briribex.kmpdfkit.form.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.briribex.kmpdfkit.utlis.KMPDFFontUtil;

/*
* PDF编辑状态下绘制编辑框，编辑输入文字
* */
public class PDFTextFieldWidget extends ViewGroup {
    private final String TAG = "PDFTextFieldWidget";
    /**
     * Bit 12 marks multi-line and bit 13 password. setLineFeed and setVisible compare flags by
     * equality, so a value with any other bit also set takes the else branch.
     */
    private final int FIELDFLAG_MULTILINE = 1 << 12;
    private final int FIELDFLAG_PASSWORD = 1 << 13;
    private final int FIELDFLAG_READONLY = 1;

    private Context mContext;
    private RectF mArea;
    private float mScale = 1.0f;
    private String mContent;

    private EditText mEditText;
    private Paint linePaint;
    private final float STROKE_WIDTH = 2;

    private String mFontName = "Helvetica";
    private float mFontSize = 8.0f;
    private int mTextColor = 0xffff0000;
    private int mAlign = -1;
    private boolean isLineFeed = false;
    private boolean isPassWord = false;
    private InputMethodManager imm;
    private boolean editIsvisible = true;

    public PDFTextFieldWidget(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    public void setLayout(RectF area) {
        this.mArea = area;
    }

    public void setContent(String content) {
        // Null or empty becomes "", and the text is trimmed. getContent trims as well, so leading
        // and trailing spaces never survive a round trip.
        if (null == content || content.length() == 0)
            content = "";
        this.mContent = content.trim();
        mEditText.setText(mContent);
    }

    public String getContent() {
        return mEditText.getText().toString().trim();
    }

    public void setFontName(String FontName) {
        this.mFontName = FontName;
        mEditText.setTypeface(KMPDFFontUtil.getInnerTypeface(mContext,mFontName));
    }

    public void setFontSize(float FontSize) {
        this.mFontSize = FontSize;
        // The size is applied in raw pixels, not sp, so the caller must pass a value already
        // scaled for the view.
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
    }

    public void setTextColor(int TextColor) {
        this.mTextColor = TextColor;
        mEditText.setTextColor(this.mTextColor);
    }

    public void setLineFeed(int LineFeed) {
        if (LineFeed == FIELDFLAG_MULTILINE) {
            isLineFeed = true;
        } else {//PDF_FIELDFLAG_NONE
            // Only the single-line branch changes the editor. The multi-line branch just records
            // the flag for setAlign.
            mEditText.setSingleLine(true);
            isLineFeed = false;
        }
    }

    public void setVisible(int visible) {

        // Read-only hides the editor, and editIsvisible also stops the background, the frame and
        // the focus request on attach.
        if (visible == FIELDFLAG_READONLY) {
            this.mEditText.setVisibility(GONE);
            editIsvisible = false;
        } else {//PDF_FIELDFLAG_NONE
            editIsvisible = true;
        }
    }

    public void setAlign(int Align) {
        mAlign = Align;
        // 0: 左对齐, 1: 居中, 2: 右对齐
        switch (mAlign) {
            case 0:
                if (isLineFeed) {
                    mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
                } else {
                    mEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                break;
            case 1:
                if (isLineFeed) {
                    mEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                } else {
                    mEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                break;
            case 2:
                if (isLineFeed) {
                    mEditText.setGravity(Gravity.RIGHT | Gravity.TOP);
                } else {
                    mEditText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                break;
        }
    }

    private void initView() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //paint
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(STROKE_WIDTH);
        // ViewGroup skips onDraw by default; without this call the yellow background and the frame
        // would not be painted.
        setWillNotDraw(false);

        imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        //EditText
        mEditText = new EditText(mContext);
        mEditText.setFocusable(true);
        // Hiding the keyboard when focus leaves the editor keeps it from staying open after the
        // user moves to another field.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    showOrHintSoftKeyboard(false);
                }
            }
        });

        // Removing the default background and padding lets the text fill exactly the scaled field
        // rectangle drawn by drawFrame.
        mEditText.setBackgroundDrawable(null);
        mEditText.setPadding(0, 0, 0, 0);
        addView(mEditText);
    }

    /** 控制软键盘的显示与隐藏 */
    public void showOrHintSoftKeyboard(boolean show) {
        if (show) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // mArea must be set before the first measure pass, because this branch is the only place
        // setMeasuredDimension is called.
        if (mArea != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // For example, an area from left 100 to right 250 at scale 2 gives (250 - 100) * 2 =
            // 300 px. Math.abs also accepts a reversed left and right here.
            int parentWid = (int) (Math.abs(this.mArea.right - this.mArea.left) * mScale);
            int parentHei = (int) (Math.abs(this.mArea.bottom - this.mArea.top) * mScale);
            // The parent's modes are kept but the sizes are replaced, so the EditText is measured
            // to the exact field size.
            int width = MeasureSpec.makeMeasureSpec(parentWid, widthMode);
            int height = MeasureSpec.makeMeasureSpec(parentHei, heightMode);
            setMeasuredDimension(parentWid, parentHei);
            mEditText.measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Unlike onMeasure, there is no Math.abs here, so right must be at least left and bottom
        // at least top.
        mEditText.layout(0, 0, (int) (this.mArea.right * mScale - this.mArea.left * mScale), (int) (this.mArea.bottom * mScale - this.mArea.top * mScale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editIsvisible) {
            drawBackground(canvas);
            drawFrame(canvas);
        }
    }

    private void drawBackground(Canvas c) {
        c.save();
        // Fills the whole widget, which the frame then outlines.
        c.drawColor(Color.YELLOW);
        c.restore();
    }

    private void drawFrame(Canvas c) {
        c.save();
        c.drawRect(0, 0, (int) (this.mArea.right * mScale - this.mArea.left * mScale), (int) (this.mArea.bottom * mScale - this.mArea.top * mScale), this.linePaint);
        c.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves every touch to the EditText.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        mEditText.clearFocus();
        showOrHintSoftKeyboard(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // Read-only fields neither take focus nor open the keyboard, so setVisible has to be
        // called before the widget is attached.
        if (editIsvisible) {
            mEditText.requestFocus();
            showOrHintSoftKeyboard(true);
        }
        super.onAttachedToWindow();
    }
}
