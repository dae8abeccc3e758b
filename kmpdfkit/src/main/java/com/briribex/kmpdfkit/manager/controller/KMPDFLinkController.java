/*
 * Drives link creation and editing on the displayed page through the shared KMPDFFactory.
 * startDrawLink and createSingleUseLink switch the factory's edit mode and the reader view's link
 * handling, while save, delete and attribute editing pass the work to the displayed KMPDFPageView.
 * Every method except the constructor first checks PermissionConfig.allowsAddLink and returns
 * false or null when it is off. stopDrawLink resets the edit mode and then calls saveDrawLink, so
 * stopping always tries to save. The two callbacks are only stored in this controller and read
 * back through their getters.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFClickLinkCallback;
import com.briribex.kmpdfkit.manager.listener.KMPDFLinkCreateCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

/**
 * kmpdf create link controller
 */
public class KMPDFLinkController extends KMPDFAnnotController {
	
	public KMPDFLinkController(Context context, KMPDFFactory kmpdfFactory) {
		super(context, kmpdfFactory);
	}

	/**
	 * Enters LINK_CREATE edit mode with link handling turned on in the reader view. It returns
	 * true only when the permission, a KMPDFReaderView, an edit-mode object and enableOperate all
	 * pass, and it changes nothing before the last of these checks.
	 */
	public boolean startDrawLink() {
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
    	// The instanceof test means the casts to KMPDFReaderView further down cannot throw
    	// ClassCastException.
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null ||
    		kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}
    	
    	// kmpdfAnnotEditMode is dereferenced below, so a missing one fails the call before any
    	// mode is touched.
    	if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
    		return false;
		}
    	
    	// This is the base controller's gate for the LINK type, and no state has been changed when
    	// it refuses.
    	if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;
    	
    	kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.LINK_CREATE);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setLinksEnabled(true);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);
    	
		return true;
	}
	
	/**
	 * 停止在pdf页面上创建跳转链接，并保存编辑的跳转链接
	 * end draw link on pdf page, and save this edit link
	 * @return
	 */
	public boolean stopDrawLink() {
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null ||
    		kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}
    	
    	if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
    		return false;
		}

    	if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;
    	
    	// The mode is reset and links are disabled before the save. If saveDrawLink then returns
    	// false, drawing has still stopped.
    	kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setLinksEnabled(false);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

		return saveDrawLink();
	}

	/**
	 * 保存编辑的跳转链接
	 * save edit link
	 * @return
	 */
	public boolean saveDrawLink() {
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null ||
    		kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}

    	if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;
    	
    	// The page view currently on screen does the actual saving, so only the link on that page
    	// is affected.
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
    	
		// True only means a displayed page was found. The outcome of the save itself is not
		// reported.
		kmpdfPageView.saveMoveableLink();
		return true;
	}
	/**
	 * delete focus AnnotView
	 * @return
	 */
	public boolean deleteLinkAnnotView() {
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null ||
    		kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}

    	if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;
    	
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
		kmpdfPageView.deleteLinkAnnotView();
		return true;
	}

	/**
	 * Stays null until setLinkCreateCallback is called, and a null argument there clears it again.
	 */
	private KMPDFLinkCreateCallback linkCreateCallback;
	/**
	 * get link creation callback
	 * @return
	 */
	public KMPDFLinkCreateCallback getLinkCreateCallback(){
		if (!PermissionConfig.allowsAddLink) {
			return null;
		}
		return linkCreateCallback;
	}
	/**
	 * set link creation callback
	 * @param callback
	 * @return
	 */
	public boolean setLinkCreateCallback(KMPDFLinkCreateCallback callback){
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
		this.linkCreateCallback = callback;
		return true;
	}

	private KMPDFClickLinkCallback clickLinkCallback;
	/**
	 * 设置点击相应的link的回调
	 * @param callback
	 * @return
	 */
	public boolean setOnClickLinkCallback(KMPDFClickLinkCallback callback){
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
		clickLinkCallback = callback;
		return true;
	}
	/**
	 * 获取点击相应的link的回调
	 * get click the link of callback
	 * @return
	 */
	public KMPDFClickLinkCallback getClickLinkCallback(){
		if (!PermissionConfig.allowsAddLink) {
			return null;
		}
		return clickLinkCallback;
	}

	/**
	 * 设置在跳转链接上弹出的KMPDFMenuItem(功能)
	 * set the KMPDFMenuItem shown on a link,
	 * and drop the link context menu currently held by the displayed page
	 * @param contextTypeItem
	 * @return
	 */
	public boolean setAnnotMenuItem(KMPDFMenuItem contextTypeItem){
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
		if (kmpdfFactory == null || kmpdfFactory.annotConfig == null){
			return false;
		}
		// The item is written to the shared annotConfig before the view checks, so it is kept even
		// when the method then returns false because no page is displayed.
		kmpdfFactory.annotConfig.linkKMPDFMenuItem = contextTypeItem;
		KMPDFReaderView readerView = (KMPDFReaderView)kmpdfFactory.getReaderView();
		if (readerView == null){
			return false;
		}
		KMPDFPageView kmPageview = (KMPDFPageView)readerView.getDisplayedView();
		if (kmPageview == null){
			return false;
		}
		// The page's cached link menu is dismissed if it is visible, then dropped, so the page no
		// longer holds the old instance.
		if (kmPageview.linkContextMenu != null){
			if (kmPageview.linkContextMenu.isShowing()){
				kmPageview.linkContextMenu.dismiss();
			}
			kmPageview.linkContextMenu = null;
		}
		return true;
	}

	/**
	 * 创建一次性跳转链接
	 * a single use jump the link to create
	 * @return
	 */
	public boolean createSingleUseLink(){
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
		if (kmpdfFactory == null ||
			kmpdfFactory.getReaderView()  == null ||
			kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}

		if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;

		if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
			return false;
		}

		// Unlike startDrawLink, this uses LINK_LONGPRESS_CREATE and turns link handling off in the
		// reader view.
		kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.LINK_LONGPRESS_CREATE);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setLinksEnabled(false);
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);

		return true;
	}

	/**
	 * edit the link attribute of single
	 * @return
	 */
	public boolean editLinkAttr(){
		if (!PermissionConfig.allowsAddLink) {
			return false;
		}
		if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null){
			return false;
		}
		if (enableOperate(KMPDFFactory.ControllerType.LINK) == false) return false;

		// Only the displayed page view is needed here, so this method does not require the
		// KMPDFReaderView subtype.
		KMPDFPageView kmPageview = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
		if (kmPageview == null){
			return false;
		}
		kmPageview.editLinkAttr();
		return true;
	}
}
