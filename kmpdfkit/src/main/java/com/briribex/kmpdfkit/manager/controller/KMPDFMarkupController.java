/*
 * Handles text markup annotations (highlight, underline, strikeout, squiggly) through the shared
 * KMPDFFactory. setMarkerupAttribute writes a per-type colour and alpha into annotConfig and its
 * Paint objects, then applies the same values to the selected markup on the displayed page.
 * startDrawMarkerup records the pen type and switches the reader view to Selecting with
 * MARKUP_CREATE edit mode, and stopDrawMarkerup returns to Viewing with edit mode NULL. Delete,
 * modify, note and selected-text calls go to the displayed KMPDFPageView. The selected-text and
 * note methods skip the enableOperate gate.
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

/**
 * kmpdf markup controller
 * pdf markup: HIGHLIGHT,UNDERLINE,STRIKEOUT,SQUIGGLY
 */
public class KMPDFMarkupController extends KMPDFAnnotController{

	public KMPDFMarkupController(Context context, KMPDFFactory kmpdfFactory) {
		super(context, kmpdfFactory);
	}
	/**
	 * Integer type codes passed as markerupType to the attribute and draw methods.
	 */
	public final static int HIGHLIGHT = 0;
    public final static int UNDERLINE = 1;
    public final static int STRIKEOUT = 2;
    public final static int SQUIGGLY  = 3;
    

    /**
     * set markerup annotation attribute
     * @param markerupType
     * @param color
     * @param alpha
     * @return
     */
	public boolean setMarkerupAttribute(int markerupType, int color, int alpha) {
		if (kmpdfFactory == null ||
			kmpdfFactory.annotConfig == null) {
			return false;
		}
		// An unknown type writes no config, yet the method still modifies the selection and
		// returns true. For example, type 7 with color red and alpha 128 changes only the selected
		// markup.
		switch (markerupType) {
		case HIGHLIGHT:
			kmpdfFactory.annotConfig.markerPenColor_hightlight = color;
			kmpdfFactory.annotConfig.markerPenAlpha_hightlight = alpha;
			// setAlpha is called after setColor because Android's Paint.setColor also replaces the
			// alpha. For example, color 0x80FF0000 with alpha 255 ends up as opaque red.
			kmpdfFactory.annotConfig.markerPenPaint_highlight.setColor(color);
			kmpdfFactory.annotConfig.markerPenPaint_highlight.setAlpha(alpha);
			break;
		case UNDERLINE:
			kmpdfFactory.annotConfig.markerPenColor_underline = color;
			kmpdfFactory.annotConfig.markerPenAlpha_underline = alpha;
			kmpdfFactory.annotConfig.markerPenPaint_underline.setColor(color);
			kmpdfFactory.annotConfig.markerPenPaint_underline.setAlpha(alpha);
			break;
		case STRIKEOUT:
			kmpdfFactory.annotConfig.markerPenColor_strikeout = color;
			kmpdfFactory.annotConfig.markerPenAlpha_strikeout = alpha;
			kmpdfFactory.annotConfig.markerPenPaint_strikeout.setColor(color);
			kmpdfFactory.annotConfig.markerPenPaint_strikeout.setAlpha(alpha);
			break;
		case SQUIGGLY:
			kmpdfFactory.annotConfig.markerPenColor_squiggly = color;
			kmpdfFactory.annotConfig.markerPenAlpha_squiggly = alpha;
			kmpdfFactory.annotConfig.markerPenPaint_squiggly.setColor(color);
			kmpdfFactory.annotConfig.markerPenPaint_squiggly.setAlpha(alpha);
			break;
		}
		
		// The result is ignored, so true is returned even when no page or selection is present.
		modifySeletedMarkupAnnot(color, alpha);
		return true;
	}
	
	/**
	 * start draw markerup annotation 
	 * @return
	 */
	public boolean startDrawMarkerup(int markerupType) {
		if (kmpdfFactory == null ||
    		kmpdfFactory.getReaderView()  == null ||
    		kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false) {
			return false;
		}
		
    	if (kmpdfFactory == null || 
    			kmpdfFactory.annotConfig == null ||
    			kmpdfFactory.kmpdfAnnotEditMode == null) {
    		return false;
		}
    	
    	// A non-PDF document is refused with ONLY_SUPPORT_VIEWING, which is reported only if an
    	// error callback is set. A missing document controller does not block drawing.
    	KMPDFDocumentController kmDocController = (KMPDFDocumentController)kmpdfFactory.getController(KMPDFFactory.ControllerType.DOCUMENT);
    	if (kmDocController != null && kmDocController.isPDF() == false) {
    		if (kmpdfFactory.errorMessageCallback != null) {
    			kmpdfFactory.errorMessageCallback.onError(KMPDFErrorMessageCallback.ErrorId.ONLY_SUPPORT_VIEWING);
			}
    		return false;
		}
    	
    	if (enableOperate(KMPDFFactory.ControllerType.MARKER_UP) ==  false) return false;
    	
    	// An unknown type keeps the previous markerPenType but still enters Selecting mode.
    	switch (markerupType) {
		case HIGHLIGHT:
	    	kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.HIGH_LIGHT;
			break;
		case UNDERLINE:
	    	kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.UNDER_LINE;
			break;
		case STRIKEOUT:
	    	kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.STRIK_EOUT;
			break;
		case SQUIGGLY:
	    	kmpdfFactory.annotConfig.markerPenType = AnnotConfig.MarkerPenType.SQUIGGLY;
			break;
		}

		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Selecting);
		kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.MARKUP_CREATE);
    	
		return true;
	}
	
	/**
	 * stop draw markerup annotation
	 * @return
	 */
	public boolean stopDrawMarkerup(int markerupType) {
		// Drawing ends the same way for every markerupType, because none of the switch cases below
		// does anything.
		if (kmpdfFactory == null ||
		    	kmpdfFactory.getReaderView()  == null ||
		    	kmpdfFactory.getReaderView() instanceof KMPDFReaderView == false
		) {
			return false;
		}
		
		if (enableOperate(KMPDFFactory.ControllerType.MARKER_UP) ==  false) return false;
    	switch (markerupType) {
		case HIGHLIGHT:
			break;
		case UNDERLINE:
			break;
		case STRIKEOUT:
			break;
		case SQUIGGLY:
			break;
			
		}
		
		((KMPDFReaderView)kmpdfFactory.getReaderView()).setMode(KMPDFReaderView.Mode.Viewing);
		kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
		return true;
	}
	
	/**
	 * delete focus AnnotView
	 * @return
	 */
	public boolean deleteMarkupAnnotView() {
		if (kmpdfFactory == null ||
	    	kmpdfFactory.getReaderView() == null) {
			return false;
		}

    	if (enableOperate(KMPDFFactory.ControllerType.MARKER_UP) ==  false) return false;
    	
    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
    	//delete selected markup
    	kmpdfPageView.setSelectTextAnnotations(kmpdfPageView.SELECT_TEXT_AN_DELETE);
		return true;
	}
    /**
     * 可以设置在PDF上弹出的KMPDFMenuItem(功能)
     * set the KMPDFMenuItem popped up on a markup annotation
     * @param kmpdfMenuItem
     * @return
     */
    public boolean setAnnotMenuItem(KMPDFMenuItem kmpdfMenuItem){
    	if (kmpdfFactory == null || kmpdfFactory.annotConfig == null){
			return false;
		}

    	// The item is stored before the view checks, so it persists even when no page is
    	// displayed.
    	kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem = kmpdfMenuItem;
		
		KMPDFReaderView readerView = (KMPDFReaderView)kmpdfFactory.getReaderView();
		if (readerView == null){
			return false;
		}
    	KMPDFPageView kmPageview = (KMPDFPageView)readerView.getDisplayedView();
		if (kmPageview == null){
			return false;
		}
		
		// The page's cached delete menu is dismissed if it is showing, then dropped, so the page
		// no longer holds the old instance.
		if (kmPageview.deleteMarkupContextMenu != null){
			if (kmPageview.deleteMarkupContextMenu.isShowing()){
				kmPageview.deleteMarkupContextMenu.dismiss();
			}
			kmPageview.deleteMarkupContextMenu = null;
		}
		return true;
    }

    /**
     * modify selected markup annotation color,opacity
     * @param markupColor
     * @param opacity
     * @return
     */
    public boolean modifySeletedMarkupAnnot(int markupColor, int opacity) {
    	if (kmpdfFactory == null ||
	    	kmpdfFactory.getReaderView()  == null) {
			return false;
		}
    	
    	if (enableOperate(KMPDFFactory.ControllerType.MARKER_UP) ==  false) return false;

    	KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
    	if (kmpdfPageView == null) {
    		return false;
		}
    	// The page view's own result is returned, so false can also mean that the page did not
    	// modify anything.
    	return kmpdfPageView.modifyMarkupAnnotation(markupColor, opacity);
	}

	/**
	 * get the selected text info of pdf
	 * @return
	 */
	public String getSelectMarkupText(){
		// This is a read-only query with no enableOperate gate. It returns null when the factory,
		// reader view or page is missing.
		if (kmpdfFactory == null ||
			kmpdfFactory.getReaderView() == null) {
			return null;
		}
		KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
		if (kmpdfPageView == null) {
			return null;
		}
		return kmpdfPageView.getCurrentMarkupSelectText();
	}

	/**
	 * set foucused annotation note attribute
	 * @param annotNote
	 * @return
	 */
	public boolean setFoucedMarkupAnnotNote(String annotNote) {
		// The note is written to the page's focused annotation without passing the enableOperate
		// gate.
		if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
			return false;
		}
		KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
		if (kmpdfPageView == null) {
			return false;
		}
		return kmpdfPageView.setFoucedAnnotNote(annotNote);
	}

	/**
	 * get current foucuced annotation acutal note content
	 * @return
	 */
	public String getFoucedMarkupAnnotNote() {
		if (kmpdfFactory == null || kmpdfFactory.getReaderView() == null) {
			return null;
		}
		KMPDFPageView kmpdfPageView = (KMPDFPageView)kmpdfFactory.getReaderView().getDisplayedView();
		if (kmpdfPageView == null) {
			return null;
		}
		return kmpdfPageView.getFoucedAnnotNote();
	}
}
