/*
 * Routes actions on the text selection of the displayed page to that page's KMPDFPageView: copying
 * it, reading it, marking it up, linking it, and choosing its context-menu item. Each action first
 * checks that the factory and its reader view exist, that enableOperate allows SELECT_TEXT, and
 * that a page is displayed. It returns false (or null for getSelectedText) when any check fails,
 * and the page view does the actual work. The class keeps no state of its own; the chosen menu
 * item goes into the factory's shared annotConfig.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;

public class KMPDFSelectTextController extends KMPDFAnnotController {

    public KMPDFSelectTextController(Context context, KMPDFFactory factory) {
        super(context, factory);
    }

    /**
     * 复制选择的文字
     */
    public boolean copySelectedText() {
        // A missing factory or reader view ends the call with false before the SELECT_TEXT gate is
        // consulted.
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        // Only the currently displayed view is used, so a selection on any other page is never
        // reached; the cast assumes the reader view displays KMPDFPageView instances.
        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        // SELECT_TEXT_AN_COPY is used only by copy; every markup method passes SELECT_TEXT_AN_EDIT
        // and differs only in the mCurrentMenuMode set beforehand.
        pageView.getSelectPoints(pageView.SELECT_TEXT_AN_COPY);
        // True only means the copy request reached the page view, not that any text was selected
        // or copied.
        return true;
    }

    /**
     * 获取选择的文字
     *
     * @return String 返回选择的文字。
     */
    public String getSelectedText() {
        // Every failure path returns null, so a caller cannot tell a refused call from a page that
        // itself returned null.
        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return null;
        }

        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return null;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return null;
        }

        return pageView.getSelectedText();
    }

    /**
     * 高亮所选文字
     */
    public boolean highlightSelectedText() {
        // Here the SELECT_TEXT gate is checked before the null checks, the reverse of the order in
        // copySelectedText and getSelectedText.
        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        // mCurrentMenuMode must be set before getSelectPoints(SELECT_TEXT_AN_EDIT), because that
        // call is shared by highlight, underline, strikeout and squiggly, and the mode is the only
        // thing that tells them apart.
        pageView.mCurrentMenuMode = Annotation.Type.HIGHLIGHT;
        pageView.getSelectPoints(pageView.SELECT_TEXT_AN_EDIT);
        return true;
    }

    /**
     * 添加下划线
     */
    public boolean underlineSelectedText() {
        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.mCurrentMenuMode = Annotation.Type.UNDERLINE;
        pageView.getSelectPoints(pageView.SELECT_TEXT_AN_EDIT);
        return true;
    }

    /**
     * 添加删除线
     */
    public boolean strikeoutSelectedText() {
        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.mCurrentMenuMode = Annotation.Type.STRIKEOUT;
        pageView.getSelectPoints(pageView.SELECT_TEXT_AN_EDIT);
        return true;
    }

    /**
     * 添加波浪线
     */
    public boolean squigglySelectedText() {
        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        pageView.mCurrentMenuMode = Annotation.Type.SQUIGGLY;
        pageView.getSelectPoints(pageView.SELECT_TEXT_AN_EDIT);
        return true;
    }

    /**
     * 为选择的文本创建链接
     */
    public boolean createLinkForSelectedText() {
        if (!enableOperate(KMPDFFactory.ControllerType.SELECT_TEXT)) {
            return false;
        }

        if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
            return false;
        }

        KMPDFPageView pageView = (KMPDFPageView) kmpdfFactory.getReaderView().getDisplayedView();
        if (pageView == null) {
            return false;
        }

        // Link creation is left entirely to the page view; true only reports that the call was
        // handed over.
        pageView.createLinkForSelectedText();
        return true;
    }

    /**
     * 设置标注菜单的Item项
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem menuItem) {
        if (kmpdfFactory == null || kmpdfFactory.annotConfig == null) {
            return false;
        }

        // The item is stored before the reader view is checked, so a later false return still
        // leaves the new item in annotConfig for menus built afterwards.
        kmpdfFactory.annotConfig.markupKMPDFMenuItem = menuItem;

        KMPDFReaderView readerView = (KMPDFReaderView) kmpdfFactory.getReaderView();
        if (readerView == null) {
            return false;
        }

        KMPDFPageView page = (KMPDFPageView) readerView.getDisplayedView();
        if (page == null) {
            return false;
        }

        // The popup is dismissed before the reference is dropped so a visible menu does not stay
        // on screen unreferenced; only the displayed page's cached markup menu is cleared.
        if (page.markupContextMenu != null) {
            if (page.markupContextMenu.isShowing()) {
                page.markupContextMenu.dismiss();
            }
            page.markupContextMenu = null;
        }
        return true;
    }

}
