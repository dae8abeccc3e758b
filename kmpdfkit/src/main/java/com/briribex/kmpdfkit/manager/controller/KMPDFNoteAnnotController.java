/*
 * Controls note annotations through the shared KMPDFFactory. startDrawNote sets TEXT_CREATE edit
 * mode with the reader view in Viewing, and stopDrawShape resets the mode to NULL and then saves
 * through saveDrawNote. Content, save and delete calls go to the displayed KMPDFPageView. The
 * creation and editing methods require PermissionConfig.allowsAddNote. All of them except
 * setNoteAttribute also check enableOperate for NOTE before the factory null checks. The listener
 * and menu setters skip both checks.
 */
package com.briribex.kmpdfkit.manager.controller;

import android.content.Context;

import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFOperateNoteCallback;
import com.briribex.kmpdfkit.pdfcommon.KMPDFPageView;
import com.briribex.kmpdfkit.pdfcommon.KMPDFReaderView;
import com.briribex.kmpdfkit.rsa.PermissionConfig;

/**
 * kmpdf create note annot controller
 */
public class KMPDFNoteAnnotController extends KMPDFAnnotController {
	
	public KMPDFNoteAnnotController(Context context, KMPDFFactory kmpdfFactory) {
		super(context, kmpdfFactory);
	}

	/**
     * set note annotation attribute
     * @param note
     * @return
     */
	public boolean setNoteAttribute(String note) {
		// This fails when the displayed page has no kmPDFNoteAnnotView, and it does not pass the
		// enableOperate gate.
		if (!PermissionConfig.allowsAddNote) {
			return false;
		}
    	if (kmpdfFactory == null) {
    		return false;
    	}
		if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
			return false;
		}
		
		KMPDFPageView page = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
		if (page == null || page.kmPDFNoteAnnotView == null ) {
			return false;
		}
		
		page.kmPDFNoteAnnotView.setContent(note);
		return true;
	}
	
	/**
	 * start draw note annotation on pdf page
	 * @return
	 */
	public boolean startDrawNote() {
		if (!PermissionConfig.allowsAddNote) {
			return false;
		}
		// The NOTE gate runs before the null checks below, so it is consulted even when no factory
		// is present.
		if (enableOperate(KMPDFFactory.ControllerType.NOTE) == false) return false;

    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null) {
			return false;
		}
    	
    	if (kmpdfFactory == null || kmpdfFactory.annotConfig == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
    		return false;
		}
    	
    	// The edit mode is set before the reader view is put into Viewing.
    	kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.TEXT_CREATE);

		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);
		return true;
	}
	
	/**
	 * stop draw note annotation on pdf page, and save the annotation
	 * @return
	 */
	public boolean stopDrawShape() {
		// Ends note drawing and saves. The mode is reset before saveDrawNote, so a failed save
		// still leaves the mode NULL.
		if (!PermissionConfig.allowsAddNote) {
			return false;
		}
		if (enableOperate(KMPDFFactory.ControllerType.NOTE) == false) return false;

    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null) {
			return false;
		}
    	
    	if (kmpdfFactory == null || kmpdfFactory.kmpdfAnnotEditMode == null) {
    		return false;
		}
    	kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);

		return saveDrawNote();
	}
	
	/**
	 * save the annotation
	 * @return
	 */
	public boolean saveDrawNote() {
		if (!PermissionConfig.allowsAddNote) {
			return false;
		}
		if (enableOperate(KMPDFFactory.ControllerType.NOTE) == false) return false;

    	
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null) {
			return false;
		}
    	
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
    	
    	// True only means a displayed page was found, not that anything was saved.
    	kmpdfPageView.saveNoteAnnotation();
		return true;
	}
	
	/**
	 * delete the annotation
	 * @return
	 */
	public boolean deleteNoteAnnotView() {
		if (!PermissionConfig.allowsAddNote) {
			return false;
		}
		if (enableOperate(KMPDFFactory.ControllerType.NOTE) == false) return false;
    	
    	if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null) {
			return false;
		}
    	
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
    	
    	kmpdfPageView.deleteNoteAnnotView();
		return true;
	}

	/**
	 * 设置note功能的编辑，保存，删除监听
	 * @param listener
	 * @return
	 */
	public boolean setOperateNoteAnnotListener(KMPDFOperateNoteCallback listener) {
		if (kmpdfFactory == null )
			return false;
		
		// The listener is held on the factory rather than on this controller. Passing null clears
		// it.
		kmpdfFactory.kmpdfOperateNoteCallback = listener;
		return true;
	}

	/**
	 * 可以设置在整体上弹出的KMPDFMenuItem(功能)
	 * set the KMPDFMenuItem popped up on a note annotation
	 * @param kmpdfMenuItem
	 * @return
	 */
	public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem){
    	if (kmpdfFactory == null || kmpdfFactory.annotConfig == null){
			return false;
		}

    	// The item is stored in annotConfig before the view checks. Any cached note menu on the
    	// displayed page is then dismissed and dropped.
    	kmpdfFactory.annotConfig.noteKMPDFMenuItem = kmpdfMenuItem;

		KMPDFReaderView readerView = (KMPDFReaderView)kmpdfFactory.getReaderView();
		if (readerView == null){
			return false;
		}
    	KMPDFPageView kmPageview = (KMPDFPageView)readerView.getDisplayedView();
		if (kmPageview == null){
			return false;
		}
		
		if (kmPageview.noteAnnotMenu != null){
			if (kmPageview.noteAnnotMenu.isShowing()){
				kmPageview.noteAnnotMenu.dismiss();
			}
			kmPageview.noteAnnotMenu = null;
		}
		return true;
    }
}
