/*
 * Applies free-text annotation settings and actions to the page view currently shown by the
 * factory's reader view. Each public method first checks PermissionConfig.allowsAddFreeText and
 * the needed factory objects, and most also call enableOperate for FREETEXT; any failed check
 * returns false. Style values are stored in the factory's shared annotConfig and then pushed onto
 * the page's movedFreeText when one exists. The shared edit mode moves between FREETEXT_CREATE
 * (startDrawFreeText), FREETEXT_MODIFY (createFreetext) and NULL (stopDrawFreeText, or a delete
 * made while modifying). stopDrawFreeText clears the mode and then hands off to saveDrawFreeText,
 * so it returns whatever the save returns.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.annotation.freeText.view.KMPDFFreeTextEditView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.pdfcommon.PageView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;
import com.briribex.kmpdfkit.utlis.KMPDFFontUtil;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

/**
 * 管理freetext的模块
 */
public class KMPDFFreeTextController extends KMPDFAnnotController {

    public KMPDFFreeTextController(Context context,
                                   KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    /**
     * 设置freetext属性
     * @param isBold : 是不是加粗
     * @param isItalic ： 是不是斜体
     * @param fontName ： 字体名字
     * @param color ： 字体颜色
     * @param alpha ：透明度
     * @param fontsize ：字体尺寸
     * @return
     */
    public boolean setFreeTextAttribute(boolean isBold, boolean isItalic, String fontName, int color, int alpha, int fontsize) {
        if (!PermissionConfig.allowsAddFreeText) return false;
        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }
        kmpdfFactory.annotConfig.isBlod_freeText = isBold;
        kmpdfFactory.annotConfig.isItalic_freeText = isItalic;
        // The real typeface is resolved from the name and both style flags, and the inner typeface
        // below is derived from it, so this assignment must come first.
        kmpdfFactory.annotConfig.typeface_freeText = KMPDFFontUtil.getRealTypeface(fontName, isBold, isItalic);
        kmpdfFactory.annotConfig.color__freeText = color;
        kmpdfFactory.annotConfig.alpha__freeText = alpha;
        kmpdfFactory.annotConfig.textSize__freeText = fontsize;

        kmpdfFactory.annotConfig.typeface = KMPDFFontUtil.getInnerTypeface(context, kmpdfFactory.annotConfig.typeface_freeText);

        // The style fields above are already stored at this point, so without a reader view the
        // new settings still take effect in annotConfig even though false is returned.
        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        PageView v = (PageView) kmpdfFactory.getReaderView().getDisplayedView();
        // With no free text being moved on the page, only the stored config changes and the method
        // still returns true.
        if (v != null && v.movedFreeText != null) {
            v.movedFreeText.setTextColor(color);
            v.movedFreeText.setTextAlpha(alpha);
            v.movedFreeText.setFontName(kmpdfFactory.annotConfig.typeface_freeText);
            v.movedFreeText.setTypeface(kmpdfFactory.annotConfig.typeface);
            // The stored textSize__freeText keeps the raw argument, but the live view gets it
            // converted by px2sp, so fontsize is treated as pixels here.
            v.movedFreeText.changeFontSize(KMScreenUtil.px2sp(kmpdfFactory.getReaderView().getContext(), fontsize));
            v.movedFreeText.requestLayout();
        }
        return true;
    }

    /**
     * 开始写freetext
     * @return
     */
    public boolean startDrawFreeText() {
        if (!PermissionConfig.allowsAddFreeText) return false;

        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
            return false;
        }
        // Only the shared edit mode says free text is being created; the reader itself is put in
        // Viewing mode, not Drawing as ink uses.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.FREETEXT_CREATE);
        ((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

        return true;
    }

    /**
     * 停止输入freetext
     * @return
     */
    public boolean stopDrawFreeText() {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) return false;

        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;


        // The mode is reset before saving, so it stays NULL even when saveDrawFreeText then
        // returns false.
        kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
        return saveDrawFreeText();
    }

    /**
     * 保存freetext
     * @return
     */
    public boolean saveDrawFreeText() {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        KMPDFPageView v = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;


        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        // Both new free text and changes to existing free text are committed, in this order.
        v.saveFreeText();
        v.saveModifyFreeText();
        return true;
    }

    /**
     * 删除选中的 删除选中freetext的注释
     * @return
     */
    public boolean deleteFreeTextAnnotView() {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        KMPDFPageView v = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;

        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        // Deletion happens before the edit-mode check below, so a missing kmpdfAnnotEditMode still
        // deletes but returns false.
        v.deleteFreeTextAnnotView();
        if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
            return false;
        }
        // The mode is reset only when modifying; in FREETEXT_CREATE or any other mode it is left
        // as it is.
        if (kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY) {
            kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
        }
        return true;
    }

    /**
     * 设置当前freetext的编辑模式
     * @param viewNum : 0 为显示模式，其他为编辑模式
     * @return
     */
    public boolean setCurrentFreeTextViewEditMode(int viewNum) {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;

        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        KMPDFPageView v = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (v != null && v.movedFreeText != null) {
            // Only 0 selects SHOW; any other value, such as 1, 2 or -1, selects EDIT. With no
            // movedFreeText nothing changes and false is returned.
            if (viewNum == 0) {
                v.movedFreeText.setMode(KMPDFFreeTextEditView.Mode.SHOW);
            } else {
                v.movedFreeText.setMode(KMPDFFreeTextEditView.Mode.EDIT);
            }
            v.movedFreeText.requestLayout();
        } else {
            return false;
        }
        return true;
    }

    /**
     * 复制freetext内容
     * @return
     */
    public boolean copyFreeTextContent() {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        KMPDFPageView v = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;
        v.copyFreeTextContent();
        return true;
    }

    /**
     * 改变freetext按钮
     * @param kmpdfMenuItem
     * @return
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem) {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }
        // The new menu item is stored even when the reader or page checks below fail.
        kmpdfFactory.annotConfig.freetextKMPDFMenuItem = kmpdfMenuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null) {
            return false;
        }
        KMPDFPageView pageView = (KMPDFPageView)readerView.getDisplayedView();
        if(pageView == null) return false;
        // Any context menu the page already holds is closed if showing and dropped, so the page no
        // longer keeps the menu that existed before the new item was set.
        if (pageView.freeTextContextMenu != null) {
            if (pageView.freeTextContextMenu.isShowing()) {
                pageView.freeTextContextMenu.dismiss();
            }
            pageView.freeTextContextMenu = null;
        }
        return true;
    }

    /**
     * 创建freetext
     */
    public boolean createFreetext(float x, float y) {
        if (!PermissionConfig.allowsAddFreeText) return false;

        if(kmpdfFactory == null || kmpdfFactory.getReaderView() == null) return false;
        //检查权限
        if (!enableOperate(KMPDFFactory.ControllerType.FREETEXT)) return false;

        KMPDFPageView v = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
        if(v == null) return false;
        // x and y are passed to the page unchanged; the mode then becomes FREETEXT_MODIFY, and a
        // missing edit-mode object skips that step but still returns true.
        v.createFreeText(x, y);
        if (kmpdfFactory.kmpdfAnnotEditMode != null) {
            kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY);
        }
        return true;
    }
}
