/*
 * Drives shape annotations on the displayed page: storing default shape attributes, starting and
 * stopping shape drawing, saving or deleting the shape being edited, and choosing its menu item.
 * The defaults live in the factory's shared annotConfig, where setShapeAttribute writes them and
 * setShapeAnnotNote reads them back. Drawing begins when startDrawShape switches
 * kmpdfAnnotEditMode to SHAPE_CREATE. It ends when stopDrawShape resets the mode to NULL and calls
 * saveDrawShape. The static PermissionConfig.allowsAddShape flag is checked first in every method,
 * so when it is off each call returns false without changing anything.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

public class KMPDFShapeAnnotController extends KMPDFAnnotController {

    public KMPDFShapeAnnotController(Context context, KMPDFFactory factory) {
        super(context, factory);
    }

    /**
     * 设置形状批注的属性
     *
     * @param shapeType       形状标记类型
     * @param shapeLineColor  线条颜色
     * @param shapeLineAlpha  线条透明度
     * @param shapeLineWidth  线条宽度
     * @param shapeFillColor  填充颜色
     * @param shapeFillAlpha  填充颜色透明度
     * @param shapeNote       内容
     */
    public boolean setShapeAttribute(AnnotConfig.ShapeAnnotationType shapeType, int shapeLineColor, int shapeLineAlpha, float shapeLineWidth, int shapeFillColor, int shapeFillAlpha, String shapeNote) {
        if (!PermissionConfig.allowsAddShape) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // All six attributes are written to annotConfig before any page check, so a later false
        // return still leaves these values as the defaults.
        kmpdfFactory.annotConfig.shapeType = shapeType;
        kmpdfFactory.annotConfig.shapeAnnotLineColor = shapeLineColor;
        kmpdfFactory.annotConfig.shapeAnnotLineAlpha = shapeLineAlpha;
        kmpdfFactory.annotConfig.shapeAnnotLineWidth = shapeLineWidth;
        kmpdfFactory.annotConfig.shapeAnnotFillColor = shapeFillColor;
        kmpdfFactory.annotConfig.shapeAnnotFillAlpha = shapeFillAlpha;

        // A null note keeps the previously stored content, yet null is still passed to the page
        // view below.
        if (shapeNote != null) {
            kmpdfFactory.annotConfig.shapeAnnotContent = shapeNote;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView page = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (page == null) {
            return false;
        }

        // Besides the stored defaults, the same values are pushed to the displayed page view.
        page.setShapeAnnotAttribute(shapeType, shapeLineColor, shapeLineAlpha, shapeLineWidth, shapeFillColor, shapeFillAlpha, shapeNote);
        return true;
    }

    /**
     * 设置形状批注的 Note
     *
     * @param shapeNote 内容
     */
    public boolean setShapeAnnotNote(String shapeNote) {
        if (!PermissionConfig.allowsAddShape) return false;

        // Unlike setShapeAttribute, this method requires the SHAPE gate from enableOperate.
        if (!enableOperate(KMPDFFactory.ControllerType.SHAPE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView page = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (page == null) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // The stored attributes are sent back unchanged so that only the note differs. For
        // example, after setShapeAttribute with line width 3f, a note call sends 3f again with the
        // new text. The note itself is not saved into shapeAnnotContent.
        int shapeLineColor = kmpdfFactory.annotConfig.shapeAnnotLineColor;
        int shapeLineAlpha = kmpdfFactory.annotConfig.shapeAnnotLineAlpha;
        float shapeLineWidth = kmpdfFactory.annotConfig.shapeAnnotLineWidth;
        int shapeFillColor = kmpdfFactory.annotConfig.shapeAnnotFillColor;
        int shapeFillAlpha = kmpdfFactory.annotConfig.shapeAnnotFillAlpha;

        page.setShapeAnnotAttribute(kmpdfFactory.annotConfig.shapeType, shapeLineColor, shapeLineAlpha, shapeLineWidth, shapeFillColor, shapeFillAlpha, shapeNote);
        return true;
    }

    /**
     * 设置形状批注的 Type
     *
     * @param shapeType 形状类型 ShapeAnnotationType
     */
    public boolean setShapeType(AnnotConfig.ShapeAnnotationType shapeType) {
        if (!PermissionConfig.allowsAddShape) return false;

        // Only annotConfig changes here: there is no SHAPE gate, no edit-mode change and no call
        // to the displayed page.
        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        kmpdfFactory.annotConfig.shapeType = shapeType;
        return true;
    }

    /**
     * 画形状
     *
     * @param shapeType 形状类型
     */
    public boolean startDrawShape(AnnotConfig.ShapeAnnotationType shapeType) {
        if (!PermissionConfig.allowsAddShape) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.SHAPE)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
            return false;
        }

        // The type is stored before the edit mode becomes SHAPE_CREATE, so the new mode is always
        // paired with the requested type. The reader view is also set to Viewing.
        kmpdfFactory.annotConfig.shapeType = shapeType;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.SHAPE_CREATE);
        ((KMPDFReaderView) kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);
        return true;
    }

    /**
     * 停止画形状
     */
    public boolean stopDrawShape() {
        if (!PermissionConfig.allowsAddShape) return false;

        if (enableOperate(KMPDFFactory.ControllerType.SHAPE) == false) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        // The mode is cleared before saving, so drawing stops even when saveDrawShape later
        // returns false.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
        return saveDrawShape();
    }

    /**
     * 保存画的形状
     */
    public boolean saveDrawShape() {
        if (!PermissionConfig.allowsAddShape) return false;
        if (enableOperate(KMPDFFactory.ControllerType.SHAPE) == false) {
            return false;
        }

        KMPDFPageView kmpdfPageView;

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfPageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();

            if (kmpdfPageView == null) {
                return false;
            }

            // Both save calls are made whatever the current shape type is.
            kmpdfPageView.saveSquareOrCircle();
            kmpdfPageView.saveLineOrArrow();

            return true;
        }

        return false;
    }

    /**
     * 删除正在操作的shape view
     */
    public boolean deleteShapeAnnotView() {
        if (!PermissionConfig.allowsAddShape) return false;

        if (enableOperate(KMPDFFactory.ControllerType.SHAPE) == false) {
            return false;
        }

        KMPDFPageView kmpdfPageView;

        if (kmpdfFactory != null && kmpdfFactory.getReaderView() != null) {
            kmpdfPageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
            if (kmpdfPageView == null) {
                return false;
            }

            kmpdfPageView.deleteShapeAnnotView();

            if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
                return false;
            }

            // The edit mode is reset only from SHAPE_MODIFY; in any other mode, such as
            // SHAPE_CREATE, it stays as it was after the view is deleted.
            if (kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.SHAPE_MODIFY) {
                kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
            }
            return true;
        }

        return false;
    }

    /**
     * 设置形状批注的菜单
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem menuItem) {
        if (!PermissionConfig.allowsAddShape) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // The item is stored before the reader view and page checks, so it remains in annotConfig
        // even when the method returns false.
        kmpdfFactory.annotConfig.shapeAnnotKMPDFMenuItem = menuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null) {
            return false;
        }

        KMPDFPageView page = (KMPDFPageView) readerView.getDisplayedView();
        if (page == null) {
            return false;
        }

        // The displayed page's cached shape menu is dismissed if visible and then dropped; other
        // pages are not touched.
        if (page.shapeAnnotContextMenu != null) {
            if (page.shapeAnnotContextMenu.isShowing()) {
                page.shapeAnnotContextMenu.dismiss();
            }
            page.shapeAnnotContextMenu = null;
        }

        return true;
    }
}
