/*
 * Routes long-press actions on a blank page area to the KMPDFFactory's reader view and its
 * displayed KMPDFPageView. Paste and menu-item changes reach the displayed page, the document
 * long-press callback is stored on the factory, and the two long-press switches go into static
 * Config flags. Methods that need the factory, reader view or displayed page return false when it
 * is null, and longPress_Paste also returns false when enableOperate refuses LONGCLICK.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFLongPressDocCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;

/**
 * kmpdf long press create annot
 */
public class KMPDFLongPressCreateAnnotController extends KMPDFAnnotController {
	
	/**
	 * Unlike the link and note controllers, nothing here is gated by PermissionConfig.
	 */
	public KMPDFLongPressCreateAnnotController(Context context, KMPDFFactory kmpdfFactory) {
		super(context, kmpdfFactory);
	}

	/**
	 * 在页面上长按空白处，点击菜单选项，进行贴图操作
	 * @return
	 */
	public boolean longPress_Paste() {
		if (kmpdfFactory == null ||
			kmpdfFactory.getReaderView() == null) {
			return false;
		}
    	
    	// Checked before the page lookup, so a refused LONGCLICK touches no page.
    	if (enableOperate(KMPDFFactory.ControllerType.LONGCLICK) == false) return false;
    	
    	// There is no instanceof test here, so a displayed view of another type throws
    	// ClassCastException.
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
    	}
    	kmpdfPageView.longPress_Paste();
		return true;
	}
    
    /**
     * 长按PDF菜单的回调监听
     * @param listener
     * @return
     */
    public boolean setOnLongPressDocListener(KMPDFLongPressDocCallback listener) {
		if (kmpdfFactory == null)
			return false;
		// The listener is held by the factory, not by this controller; passing null stores null.
		kmpdfFactory.kmpdfLongPressDocCallback = listener;
		return true;
	}
    
    /**Config--------------长按时显示查看文本选择和显示上下文菜单相关功能是否开启-----始-----------**/
    public boolean setLongPressFuncEnable(boolean isAllowLongPressToShowContextMenu, boolean isAllowLongPressToShowSelectText){
    	// These are static fields, so the setting reaches every user of Config, not only this
    	// controller's factory; the method always returns true.
    	Config.isAllowLongPressToShowContextMenu = isAllowLongPressToShowContextMenu;
    	Config.isAllowLongPressToShowSelectText = isAllowLongPressToShowSelectText;
    	return true;
    }
    /**Config----------------------长按时显示查看文本选择和显示上下文菜单相关功能是否开启------终--------------**/
    
    /**
     * 设置长按空白处改变后的编辑模式菜单选项
     * @param kmpdfMenuItem
     * @return
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem){
    	if (kmpdfFactory == null || kmpdfFactory.annotConfig == null){
			return false;
		}
    	// The item is stored before the reader view checks, so a false return can still leave the
    	// new item in annotConfig.
    	kmpdfFactory.annotConfig.longPressBlankKMPDFMenuItem = kmpdfMenuItem;
		KMPDFReaderView readerView = (KMPDFReaderView)kmpdfFactory.getReaderView();
		if (readerView == null){
			return false;
		}
    	KMPDFPageView kmPageview = (KMPDFPageView)readerView.getDisplayedView();
		if (kmPageview == null){
			return false;
		}
		
		// The reference is cleared whether or not the menu is showing, so the page drops the menu
		// it held under the old item.
		if (kmPageview.longClickBlankContextMenu != null){
			if (kmPageview.longClickBlankContextMenu.isShowing()){
				kmPageview.longClickBlankContextMenu.dismiss();
			}
			kmPageview.longClickBlankContextMenu = null;
		}
		return true;
    }
}
