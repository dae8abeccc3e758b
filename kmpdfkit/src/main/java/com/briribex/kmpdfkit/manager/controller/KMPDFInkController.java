/*
 * Controls freehand ink on the displayed page: pen style, entering and leaving drawing, saving,
 * stroke undo and redo, clearing, the eraser toggle, the menu item, and editing or deleting a
 * selected ink annotation. State is shared through annotConfig (pen values, its Paint and the
 * mDrawingCache stack of undone strokes), the reader view's isEraseDraw and isAllowScale flags,
 * and the page's mDrawing stroke list. Undo moves the last stroke from mDrawing onto the stack and
 * redo pops it back, while saving or clearing empties the stack so redo cannot reach past them.
 * startDrawInk puts the reader in Drawing mode with scaling off, and stopDrawInk restores Viewing
 * and scaling before saving.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.AnnotConfig;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.PageView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

/**
 * 手写笔
 */
public class KMPDFInkController  extends KMPDFAnnotController{

    public KMPDFInkController(Context context, KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    /**
     * 设置手写笔属性
     */
    public boolean setInkAttribute(int color, int alpha, float size) {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }
        kmpdfFactory.annotConfig.markerPenColor_ink = color;
        kmpdfFactory.annotConfig.markerPenAlpha_ink = alpha;
        kmpdfFactory.annotConfig.markerPenSize_ink = size;

        // The color is set before the alpha because Paint.setColor also replaces the alpha with
        // the color's own alpha byte; the later setAlpha makes the separate alpha argument win.
        kmpdfFactory.annotConfig.markerPenPaint_ink.setColor(color);
        kmpdfFactory.annotConfig.markerPenPaint_ink.setAlpha(alpha);
        kmpdfFactory.annotConfig.markerPenPaint_ink.setStrokeWidth(size);
        // The result of editing the selected annotation is ignored, so true is returned even when
        // no ink annotation is selected.
        modifySelectedInkAnnot(color, alpha, size);
        return true;
    }

    /**
     * 开始绘制手写笔
     * @return
     */
    public boolean startDrawInk(){
        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
            return false;
        }
        // This check is what allows the KMPDFReaderView casts further down in this method.
        if (!(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        KMPDFDocumentController documentController = (KMPDFDocumentController) kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
        // A document that is not a PDF is refused with ONLY_SUPPORT_VIEWING sent to the error
        // callback; a null document controller skips this check.
        if(documentController != null && !documentController.isPDF()){
            if (kmpdfFactory.errorMessageCallback != null) kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            return false;
        }
        if (!PermissionConfig.allowsAddFreehand) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.INK)) {
            return false;
        }
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Drawing);
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isAllowScale = false;
        // The pen type and the INK_CREATE mode are set only after every check has passed, so a
        // refused call leaves both unchanged.
        kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.INK;
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.INK_CREATE);
        return true;
    }

    /**
     * 停止写
     */
    public boolean stopDrawInk(){
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!(kmpdfFactory.getReaderView() instanceof KMPDFReaderView)) {
            return false;
        }

        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isAllowScale = true;
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        // The reader is already back in Viewing mode with scaling on before saving, so a failed
        // save still leaves drawing mode.
        return saveDrawInk();
    }

    /**
     * 保存写
     */
    public  boolean  saveDrawInk() {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        PageView v = (PageView) kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;
        // Strokes are saved before the cache check, so a missing annotConfig or cache still saves
        // the drawing but returns false.
        v.saveDraw();

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.annotConfig.mDrawingCache == null) return false;

        // Emptying the redo stack after a save keeps redo from adding strokes that were undone
        // before the save.
        while (!kmpdfFactory.annotConfig.mDrawingCache.empty()) {
            kmpdfFactory.annotConfig.mDrawingCache.pop();
        }
        return true;
    }

    /**
     * 撤销一笔
     */
    public boolean cancelDraw() {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        PageView v = (PageView) kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.annotConfig.mDrawingCache == null) return false;

        // Undo trace: with strokes A, B and C, strokeCount is 3, C at index 2 is removed and
        // pushed, leaving A and B with C on top of the stack; with no strokes nothing happens and
        // true is still returned.
        if(v.mDrawing != null) {
            int strokeCount = v.mDrawing.size();
            if (strokeCount > 0) {
                kmpdfFactory.annotConfig.mDrawingCache.push(v.mDrawing.remove(strokeCount-1));
                // mSearchView is invalidated so the changed stroke list is redrawn.
                v.mSearchView.invalidate();
            }
        }

        return true;
    }

    /**
     * 恢复一笔
     */
    public boolean recoverDraw() {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;
        PageView v = (PageView) kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.annotConfig.mDrawingCache == null) return false;

        // Redo trace: after undoing C and then B, B is on top, so the first redo appends B, giving
        // A and B, and the next one appends C.
        if(!kmpdfFactory.annotConfig.mDrawingCache.empty()) {
            if(v.mDrawing != null) {
                v.mDrawing.add(kmpdfFactory.annotConfig.mDrawingCache.pop());
                v.mSearchView.invalidate();
            }
        }
        return true;
    }

    /**
     * 清除绘制
     */
    public boolean cleanDraw() {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        PageView v = (PageView) kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = false;

        // The page strokes are cleared before the cache check, so a missing cache still clears the
        // page but returns false.
        if(v.mDrawing != null) {
            v.mDrawing.clear();
            v.mSearchView.invalidate();
        }

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.annotConfig.mDrawingCache == null) return false;

        // The redo stack is emptied together with the page, so a redo after clearing has nothing
        // to restore.
        while (!kmpdfFactory.annotConfig.mDrawingCache.empty()) {
            kmpdfFactory.annotConfig.mDrawingCache.pop();
        }
        return true;
    }

    /**
     * 用橡皮擦除绘制
     */
    public boolean eraseDraw() {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        ((KMPDFReaderView)kmpdfFactory.getReaderView()).isEraseDraw = true;
        return true;
    }

    /**
     * 改变手写笔的按钮
     * @param kmpdfMenuItem
     * @return
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem) {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }
        // The item is stored even when the reader or page checks below fail.
        kmpdfFactory.annotConfig.inkKMPDFMenuItem = kmpdfMenuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null) {
            return false;
        }
        KMPDFPageView pageView = (KMPDFPageView)readerView.getDisplayedView();
        if(pageView == null) return false;
        // Any ink context menu the page already holds is closed if showing and dropped, so the
        // page no longer keeps the menu that existed before the new item was set.
        if (pageView.inkContextMenu != null) {
            if (pageView.inkContextMenu.isShowing()) {
                pageView.inkContextMenu.dismiss();
            }
            pageView.inkContextMenu = null;
        }
        return true;
    }

    /**
     * 编辑手写
     */
    public boolean modifySelectedInkAnnot(int color, int alpha, float thickness) {
        if (!PermissionConfig.allowsAddFreehand) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;
        KMPDFPageView v = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;
        // The page's result is returned as is, so false can also mean the page made no change.
        return v.modifyInkAnnotation(color, alpha, thickness);
    }

    /**
     * 删除选中的 删除选中笔记的注释
     * @return
     */
    public boolean deleteInkAnnotView() {
        // Unlike the other methods, no allowsAddFreehand check comes before this delete.
        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        if (!enableOperate(KMPDFFactory.ControllerType.INK)) return false;

        KMPDFPageView v = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;
        // Deletion is done by passing the page's own SELECT_TEXT_AN_DELETE value to
        // setSelectTextAnnotations, and true is returned whatever the page then does.
        v.setSelectTextAnnotations(v.SELECT_TEXT_AN_DELETE);
        return true;
    }
}
