/*
 * Holds the settings of one text stamp: line, background and text colors, text content, date
 * string, shape, time type and a checked flag. Besides plain accessors it turns the text color and
 * shape into the integer style and shape codes given by StampConfig's enum ordinals, matching
 * colors against StampConfig.StandardColor.
 */
package com.briribex.kmpdfkit.annotation.stamp;

import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampTextView.Shape;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampTextView.TimeType;

/**
 * Desc：文字actionItem配置
 * <p/>
 */
public class TextStampConfig {
    /**
     * String keys named after the fields below; this class only declares them.
     */
    public  static final String LINE_COLOR = "lineColor";
    public  static final String BG_COLOR = "bgColor";
    public  static final String TEXT_COLOR = "textColor";
    public  static final String DATE_STR = "dateStr";
    public  static final String CONTENT = "content";
    public  static final String SHAPE = "shape";
    public  static final String TIME_TYPE = "timeType";

    public int lineColor;
    public int bgColor;
    public int textColor;

    public String  dateStr;

    /**
     * Starts empty, but both constructors overwrite it, so whatever is passed, null included, is
     * stored.
     */
    public String content="";
    public boolean isChecked=false;
    public Shape shape = Shape.RECT;
    public TimeType timeType = TimeType.NULL;

    /**
     * Sets every field except isChecked, which starts false.
     */
    public TextStampConfig(int lineColor, int bgColor, int textColor, String content,String dateStr, Shape shape, TimeType timetype){
        this.lineColor = lineColor;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.content=content;
        this.shape = shape;
        this.timeType = timetype;
        this.dateStr = dateStr;
    }

    /**
     * Leaves timeType at its field default, TimeType.NULL.
     */
    public TextStampConfig(int lineColor, int bgColor, int textColor, String content,String dateStr, Shape shape){
        this.lineColor = lineColor;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.content=content;
        this.shape = shape;
        this.dateStr = dateStr;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public int getLineColor() { return lineColor; }

    public void setLineColor(int lineColor) { this.lineColor = lineColor; }

    public int getBgColor() { return bgColor; }

    public void setBgColor(int bgColor) { this.bgColor = bgColor; }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    public int getStyleColor(){
       // Exact int comparison: only black, blue and green map to their own codes, while text_red
       // and any other color fall to RED; e.g. text_blue gives 3, 0xff123456 gives 1.
       int color_value= getTextColor();

        if(color_value==StampConfig.StandardColor.text_black)
            return StampConfig.PDF_STAMP_STYLE.PDF_STAMP_STYLE_BLACK.ordinal();

        else if(color_value==StampConfig.StandardColor.text_blue)
            return StampConfig.PDF_STAMP_STYLE.PDF_STAMP_STYLE_BLUE.ordinal();

        else if(color_value==StampConfig.StandardColor.text_green)
            return StampConfig.PDF_STAMP_STYLE.PDF_STAMP_STYLE_GREEN.ordinal();

        else
            return StampConfig.PDF_STAMP_STYLE.PDF_STAMP_STYLE_RED.ordinal();
    }

    public int getStyleShape(){
        // Maps RECT to 0, LEFT_RECT to 1 and RIGHT_RECT to 2; any other value, null included,
        // gives 0, since == comparisons never dereference the shape.
        Shape shape=getShape();

        if(shape==Shape.RECT)
            return StampConfig.PDF_STAMP_SHAPE.PDF_STAMP_SHAPE_RECT.ordinal();

        else if(shape==Shape.LEFT_RECT)
            return StampConfig.PDF_STAMP_SHAPE.PDF_STAMP_SHAPE_ARLEFT.ordinal();

        else if(shape==Shape.RIGHT_RECT)
            return StampConfig.PDF_STAMP_SHAPE.PDF_STAMP_SHAPE_ARRIGHT.ordinal();
        else
            return StampConfig.PDF_STAMP_SHAPE.PDF_STAMP_SHAPE_RECT.ordinal();
    }
}
