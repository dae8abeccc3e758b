/*
 * Tracks the current annotation edit mode for one KMPDFFactory and tells the factory's change
 * listener when the mode changes. Setting a mode is refused, leaving NULL, when there is no
 * document info, or when the document controller reports a non-PDF; in the non-PDF case
 * errorMessageCallback also receives ONLY_SUPPORT_VIEWING.
 */
package com.briribex.kmpdfkit.globaldata;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.controller.KMPDFDocumentController;
import com.briribex.kmpdfkit.manager.listener.KMPDFErrorMessageCallback;

/**
 * 编辑pdf状态类
 */
public class KMPDFAnnotEditMode {

    public enum Mode {
        NULL,//正常状态
        MARKUP_CREATE,//创建标记注释
        MARKUP_MODIFY,//修改标记注释
        INK_CREATE,//创建手绘
        INK_MODIFY,//修改手绘
        FREETEXT_CREATE,//创建文本注释(试用于隐藏的编辑框中的文本内容，在退出编辑模式后，才真正的添加到pdf中)
        FREETEXT_MODIFY,//修改文本注释
        SHAPE_CREATE,//创建形状（试用于隐藏的形状mView操作）
        SHAPE_MODIFY,//修改形状，用于修改pdf中已经存在的形状
        STAMP_CREATE,
        STAMP_MODIFY,
        LINK_CREATE,
        LINK_MODIFY,
        LINK_LONGPRESS_CREATE,
        FORMTEXT_MODIFY,
        SIGN_CREATE,
        SIGN_MODIFY,
        TEXT_CREATE,
        TEXT_MODIFY
    }

    private Mode mode = Mode.NULL;

    private KMPDFFactory kmpdfFactory;

    public KMPDFAnnotEditMode(KMPDFFactory kmpdfFactory) {
        this.kmpdfFactory = kmpdfFactory;
    }

    public void setPDFAnnotEditMode(Mode mode) {

        // A null factory or missing documentInfo forces NULL without calling the listener, even if
        // another mode was active.
        if (kmpdfFactory == null ||
                kmpdfFactory.documentInfo == null) {
            this.mode = Mode.NULL;
            return;
        }
        KMPDFDocumentController kmpdfDocumentController = (KMPDFDocumentController) kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
        // If no document controller is found, this check is skipped and the requested mode is
        // accepted.
        if (kmpdfDocumentController != null && !kmpdfDocumentController.isPDF()) {

            if (kmpdfFactory.errorMessageCallback != null) {
                kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
            }

            this.mode = Mode.NULL;
            return;
        }

        // The listener fires only on a real change, after the field is updated, so a listener that
        // calls getPDFAnnotEditMode sees the new mode; setting the same mode again stays silent.
        if (mode != this.mode) {
            if (kmpdfFactory != null && kmpdfFactory.kmpdfAnnotEditModeChangeListener != null) {
                this.mode = mode;
                kmpdfFactory.kmpdfAnnotEditModeChangeListener.onAnnotEditModeChanged(mode);
            } else {
                this.mode = mode;
            }
        } else
            this.mode = mode;
    }

    public Mode getPDFAnnotEditMode() {
        return mode;
    }
}
