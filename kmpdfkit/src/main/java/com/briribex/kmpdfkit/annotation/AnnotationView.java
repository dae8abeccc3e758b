/*
 * Declares the settings an editable annotation view exposes: fill and line colour, alpha and
 * width, text content, a modify index, position, default size, and a save status moving through
 * the Status values.
 */
package com.briribex.kmpdfkit.annotation;

public interface AnnotationView {
	enum Status {
		UNSAVE,// 初始状态
		SAVING,// 保存中
		SAVED  // 已经保存
	}

	void setFillColor(int color);
	void setLineColor(int color);
	void setFillAlpha(int alpha);
    void setLineAlpha(int alpha);
	void setLineWidth(float size);
    void setContent(String content);
    void setModifyIndex(int index);

    int getFillColor();
    int getLineColor();
    int getFillAlpha();
    int getLineAlpha();
    float getLineSize();
    int getModifyIndex();
    float getCurrentWidth();
    float getCurrentHeight();
    void setInitPosition(float x, float y);
    void setDefaultDrawArea(float width, float height);

    String getContent();

    Status getStatus();
    void setStatus(Status status);
}
