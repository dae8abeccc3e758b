/*
 * Stores the KMPDFContextMenuCallback that handles context-menu items, on top of the crop-mode
 * gate inherited from the base controller. There is no default, so getContextMenuCallback returns
 * null until setContextMenuCallback is called, and a later set replaces the earlier callback.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;

/**
 * 长按文档控制器
 */
public class KMPDFContextMenuController extends KMPDFAnnotController {
    private KMPDFContextMenuCallback kmpdfContextMenuCallback;

    public KMPDFContextMenuController(Context context, KMPDFFactory kmpdfFactory) {
        super(context, kmpdfFactory);
    }

    //   ---------------------------------- 上下文menu的item监听器 -----------------------------------------

    /**
     * 设置上下文menu回调
     */
    public void setContextMenuCallback(KMPDFContextMenuCallback kmpdfContextMenuCallback) {
        this.kmpdfContextMenuCallback = kmpdfContextMenuCallback;
    }

    /**
     * 获取上下文menu回调
     */
    public KMPDFContextMenuCallback getContextMenuCallback() {
        return kmpdfContextMenuCallback;
    }

}
