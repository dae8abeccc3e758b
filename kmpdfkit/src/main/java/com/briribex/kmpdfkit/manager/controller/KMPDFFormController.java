/*
 * Adds text-field, check-box and signature form widgets through kmpdfFactory.core, and exports or
 * imports widget data as XFDF files. Each method first checks PermissionConfig.allowsFormWidget
 * and returns false when it is off or when the factory or its core is missing. The add methods
 * then have the document controller refresh(false) and return the result from core. All methods
 * are synchronized on this controller, so calls through one instance run one at a time.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;
import android.graphics.RectF;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

/**
 * 该类主要提供PDF表单的添加及XFDF导入导出的api支持
 */
public class KMPDFFormController extends KMPDFAnnotController {

    public KMPDFFormController(Context context, KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    /**
     * pageIndex, rect and both color arrays go to core unchanged; no range or length checks are
     * made here.
     */
    public synchronized boolean addTextFeildWidget(int pageIndex, RectF rect, float[] lineColor, float[] bgColor) {

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            boolean added = kmpdfFactory.core.addTextFeildWidget(pageIndex, rect, lineColor, bgColor);
            KMPDFDocumentController kmpdfDocumentController = (KMPDFDocumentController) kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
            if (kmpdfDocumentController != null) {
                // The refresh runs even when core reports that nothing was added.
                kmpdfDocumentController.refresh(false);
            }
            return added;
        } else
            return false;
    }

    public synchronized boolean addCheckBoxWidget(int pageIndex, RectF rect, int style, float[] lineColor, float[] bgColor) {

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            boolean added = kmpdfFactory.core.addCheckBoxWidget(pageIndex, rect, style, lineColor, bgColor);

            KMPDFDocumentController kmpdfDocumentController = (KMPDFDocumentController) kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
            if (kmpdfDocumentController != null) {
                kmpdfDocumentController.refresh(false);
            }
            return added;
        } else
            return false;
    }

    public synchronized boolean addSignatureWidget(int pageIndex, RectF rect, float[] lineColor, float[] bgColor) {

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            boolean added = kmpdfFactory.core.addSignatureWidget(pageIndex, rect, lineColor, bgColor);

            KMPDFDocumentController kmpdfDocumentController = (KMPDFDocumentController) kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
            if (kmpdfDocumentController != null) {
                kmpdfDocumentController.refresh(false);
            }
            return added;
        } else
            return false;
    }

    public synchronized boolean exportWidgetToXFDF(String destXFDFPath) {

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            // A null or empty destination is rejected, but only after the permission and core
            // checks have passed.
            if (destXFDFPath == null || "".equals(destXFDFPath))
                return false;
            return kmpdfFactory.core.exportWidgetToXFDF(destXFDFPath);
        } else
            return false;
    }

    public synchronized boolean exportSpecifiedWidgetToXFDF(String[] widgetNames,String destXFDFPath){

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            // An empty or null name list or an empty destination returns false before core is
            // called.
            if (widgetNames == null || widgetNames.length==0 || destXFDFPath == null || "".equals(destXFDFPath))
                return false;
            return kmpdfFactory.core.exportSpecifiedWidgetToXFDF(widgetNames, destXFDFPath);
        } else
            return false;
    }

    public synchronized boolean importWidgetXFDFToPDF(String sourceXFDFPath,String cachePath) {

        if (!PermissionConfig.allowsFormWidget)
            return false;

        if (kmpdfFactory != null && kmpdfFactory.core != null) {
            if (sourceXFDFPath == null || "".equals(sourceXFDFPath))
                return false;
            // cachePath is passed to core without the null or empty check applied to
            // sourceXFDFPath.
            return kmpdfFactory.core.importWidgetXFDFToPDF(sourceXFDFPath, cachePath);
        } else
            return false;
    }
}
