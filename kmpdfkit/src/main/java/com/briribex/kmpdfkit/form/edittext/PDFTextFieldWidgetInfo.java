package com.briribex.kmpdfkit.form.edittext;

/**
 * PDF编辑状态下获取字体信息
 */
public class PDFTextFieldWidgetInfo {
    public String font_name; // Name of the font
    public float font_size; // font size
    public float[] color; // color

    /**
     * The color array passed in is stored itself, so later changes to it show here.
     */
    public PDFTextFieldWidgetInfo(String font_name, float font_size, float[] color) {
        this.font_name = font_name;
        this.font_size = font_size;
        this.color = color;
    }
}
