/*
 * Renders one document page as a stack of child views and keeps them in step as the page is
 * zoomed, selected, drawn on or read aloud. mEntire shows a bitmap of the whole page at base zoom,
 * mPatch shows a sharper bitmap of just the on-screen part when zoomed, and mSearchView paints
 * search hits, link boxes, selected text and ink strokes on top of both. Subclasses supply the
 * render tasks, link and text data, annotation saving and menu routing; this class runs them as
 * AsyncTasks whose callbacks store results in fields that drawing and layout read later. The
 * expected order is blank(page) to reset a reused view, setPage to build children and start loads,
 * then update/updateHq as zoom or content changes, and releaseResources or releaseBitmaps to tear
 * down. Ink strokes, search boxes and selection boxes are held in page units and scaled by
 * getPageViewScale at draw time, so they follow zoom without being rebuilt.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.briribex.kmpdfkit.R;
import com.briribex.kmpdfkit.annotation.Annotation;
import com.briribex.kmpdfkit.annotation.MoveableView;
import com.briribex.kmpdfkit.annotation.freeText.bean.FreeTextStruct;
import com.briribex.kmpdfkit.annotation.freeText.view.KMPDFFreeTextEditView;
import com.briribex.kmpdfkit.annotation.link.LinkInfo;
import com.briribex.kmpdfkit.annotation.link.view.KMPDFLinkAnnotMoveableView;
import com.briribex.kmpdfkit.annotation.link.view.KMPDFLinkAnnotationView;
import com.briribex.kmpdfkit.annotation.note.view.KMPDFNoteAnnotView;
import com.briribex.kmpdfkit.annotation.shape.view.KMPDFLineAnnotView;
import com.briribex.kmpdfkit.annotation.signature.KMPDFSignatureAnnotView;
import com.briribex.kmpdfkit.annotation.stamp.view.KMPDFStampView;
import com.briribex.kmpdfkit.contextmenu.KMPDFMenuItem;
import com.briribex.kmpdfkit.contextmenu.OptionMenu;
import com.briribex.kmpdfkit.contextmenu.OptionMenuView;
import com.briribex.kmpdfkit.contextmenu.PopupMenuView;
import com.briribex.kmpdfkit.form.edittext.PDFTextFieldWidget;
import com.briribex.kmpdfkit.globaldata.Config;
import com.briribex.kmpdfkit.globaldata.KMPDFAnnotEditMode;
import com.briribex.kmpdfkit.manager.KMPDFFactory;
import com.briribex.kmpdfkit.manager.listener.KMPDFContextMenuCallback;
import com.briribex.kmpdfkit.textselector.bean.ShowChar;
import com.briribex.kmpdfkit.textselector.bean.ShowLine;
import com.briribex.kmpdfkit.textselector.bean.ShowWord;
import com.briribex.kmpdfkit.textselector.listener.TextSelectTouchCallback;
import com.briribex.kmpdfkit.textselector.view.MagnifierView;
import com.briribex.kmpdfkit.textselector.view.SmallAndBlankView;
import com.briribex.kmpdfkit.textselector.view.TextSelectView;
import com.briribex.kmpdfkit.utlis.KMBitmapUtil;
import com.briribex.kmpdfkit.utlis.KMLogger;
import com.briribex.kmpdfkit.utlis.KMScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Displays a page of a document
 * 顯示一頁文件
 * 進行文件中的頁面呈現
 * 將所有功能物件產生在當前頁面上
 */
public abstract class PageView extends ViewGroup {

	/**
	 * 整頁文件區塊，圖層最底層
	 */
	protected OpaqueImageView mEntire;
	/**
	 * 整頁文件繪圖定義
	 */
	private CancellableAsyncTask<Void, Void> mDrawEntire;

	/**
	 * 整頁文件圖片位圖
	 */
	protected BitmapHolder mEntireBm;
	/**
	 * 整頁文件繪圖矩陣
	 */
	private Matrix mEntireMat;


	/**
	 * 閒置顯示圖片
	 */
	private ProgressBar mBusyIndicator;

	/**
	 * 選取文字背景繪圖圖層
	 */
	public View mSearchView;


	/**
	 * 局部文件區塊
	 */
	private OpaqueImageView mPatch;
	/**
	 * 局部文件繪圖定義
	 */
	private CancellableAsyncTask<Void, Void> mDrawPatch;
	/**
	 * 局部文件圖片位圖
	 */
	private BitmapHolder mPatchBm;
	/**
	 * 局部文件繪圖座標定義
	 */
	private Rect mPatchArea;
	/**
	 * 局部文件排版座標定義
	 */
	private Rect mPatchLayoutArea;

	/**
	 * 局部文件繪圖尺寸
	 */
	private Point mPatchViewSize;
	/**
	 * 搜尋項目
	 */
	private RectF[] mSearchBoxes;

	// 文件連結內容取得定義
	private AsyncTask<Void, Void, LinkInfo[]> mGetLinkInfo;

	// 文件連結實體內容資料
	protected LinkInfo[] mLinks;

	/**
	 * 選取文字矩形
	 */
	private SelectBoxRect mSelectBox;

	/**
	 * 選取文字定義
	 */
	private AsyncTask<Void, Void, TextWord[][]> mGetText;

	/**
	 * 選取文字內容
	 */
	private TextWord[][] mText;
	/**
	 * 筆劃資料定義
	 */
	public ArrayList<ArrayList<PointF>> mDrawing;

	/**
	 * 空白模式
	 */
	private boolean mIsBlank;
	/**
	 * 重繪標注連結
	 */
	private boolean mHighlightLinks;

	/**
	 * 延遲顯示圖片 Task ， 200毫秒。
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds before the busy indicator created in the entire-page onPreExecute is
	 * made visible, so a render that finishes sooner never shows it.
	 */
	private static final int PROGRESS_DIALOG_DELAY = 200;

	protected final Context mContext;

	/**
	 * Static, so every PageView shares it; each constructor overwrites it, and the last parentSize
	 * passed is what all instances use for mSourceScale, patch areas and the busy indicator limit.
	 */
	public static Point mParentSize = new Point();
	/**
	 * mSize is the cropped page size in pixels at base zoom, realSize the uncropped page at the
	 * same scale, cropPageSize the crop box in those pixels, and mSourceScale converts page units
	 * to base-zoom pixels; all four are set together in setPage.
	 */
	protected Point mSize;            // 顯示尺寸
	protected Point realSize = new Point();    // 實際上希望呈現的顯示尺寸
	protected Rect cropPageSize = new Rect();
	protected int mPageNumber;            //  當前頁面的索引值
	protected float mSourceScale;


	/**
	 * Colours for the overlay: search boxes, link boxes, and the copy-text selection paint built
	 * in getDrawMarkupPaint.
	 */
	private static final int HIGHLIGHT_COLOR = -2130707712;
	private static final int LINK_COLOR = 503345646;
	private static final int BOX_COLOR = -2008791809;
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

	public TextSelectView mSelectView;
	private MagnifierView mSelectMagnifier;//放大鏡
	private SmallAndBlankView mSmallAndBlankView;    // 長按無文件內容的小黑點
	//判斷放大鏡模式的截圖位置
	private float pageView_ontouchx = 0;
	private float pageView_ontouchy = 0;

	private AsyncTask<Void, Void, List<ShowLine>> mGetSelectText;
	private AsyncTask<Void, Void, Bitmap> mGetManBitmap;
	//選取文字註解選點 和 內容
	protected ArrayList<PointF> quadPoints_selectText = new ArrayList<PointF>();
	protected StringBuilder select_textString;

	//menu 類型
	private final int OPEN_SELECT_MENU_TYPE_EDIT = 101;
	private final int OPEN_SELECT_MENU_TYPE_DELETE = 102;

	//SelectMenu編號
	public final int SELECT_TEXT_AN_EDIT = 201;
	public final int SELECT_TEXT_AN_COPY = 202;
	public final int SELECT_TEXT_AN_DELETE = 203;

	public Annotation.Type mCurrentMenuMode = Annotation.Type.UNKNOWN;

	/**
	 * Only stores state and creates the empty bitmap holders and the matrix; no child views exist
	 * until blank or setPage adds them.
	 */
	public PageView(Context c, Point parentSize, KMPDFFactory kmpdfFactory) {
		super(c);
		mContext = c;
		this.kmpdfFactory = kmpdfFactory;
		mParentSize = parentSize;
		setBackgroundColor(BACKGROUND_COLOR);
		mEntireBm = new BitmapHolder();
		mPatchBm = new BitmapHolder();
		mEntireMat = new Matrix();
	}

	/**
	 * 取得顯示文件尺寸
	 *
	 * @return Point 文件顯示尺寸。
	 */
	public Point getmSize() {
		return mSize;
	}

	/**
	 * 文件繪圖，async task 執行。
	 *
	 * @param tilebm         輸入繪圖資料。
	 * @param rectSizedX     繪圖橫向尺寸。
	 * @param rectSizedY     繪圖縱向尺寸。
	 * @param rectOriginX    繪圖座標 X 軸位置。
	 * @param rectOriginY    繪圖座標 Y 軸位置。
	 * @param areaRectSizedX 繪圖區域橫向尺寸。
	 * @param areaRectSizedY 繪圖區域縱向尺寸。
	 * @return CancellableTaskDefinition&lt;Void, Void&gt; 取消繪圖資料
	 */
	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(BitmapHolder tilebm, int rectSizedX, int rectSizedY,

																			 int rectOriginX, int rectOriginY, int areaRectSizedX, int areaRectSizedY);

	/**
	 * 高畫質文件繪圖，async task 執行。
	 *
	 * @param tilebm         輸入繪圖資料。
	 * @param rectSizedX     繪圖橫向尺寸。
	 * @param rectSizedY     繪圖縱向尺寸。
	 * @param rectOriginX    繪圖座標 X 軸位置。
	 * @param rectOriginY    繪圖座標 Y 軸位置。
	 * @param areaRectSizedX 繪圖區域橫向尺寸。
	 * @param areaRectSizedY 繪圖區域縱向尺寸。
	 * @return CancellableTaskDefinition&lt;Void, Void&gt; 取消繪圖資料
	 */

	protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(BitmapHolder tilebm, int rectSizedX, int rectSizedY,

																			   int rectOriginX, int rectOriginY, int areaRectSizedX, int areaRectSizedY);

	/**
	 * PDF 連結內容設定。
	 *
	 * @return LinkInfo[] 文件連結內容。
	 */
	protected abstract LinkInfo[] getLinkInfo();

	/**
	 * 讀取文件文字內容。
	 *
	 * @return TextWord[][] 文件文字內容。
	 */
	protected abstract TextWord[][] getText();

	/**
	 * PDF 上膠動作。
	 *
	 * @param quadPoints 標注點。
	 * @param markupType 標注方式 Type ( 螢光筆， 刪除線，底線，波浪線 )。
	 */
	protected abstract void addMarkup(PointF[] quadPoints, Annotation.Type markupType);

	/**
	 * 以 next page 方式取出可選取文字行資料。
	 * @return List&lt;ShowLine&gt; 回傳可選取文字行資料，如果無資料回傳 null。
	 */
	protected abstract List<ShowLine> getSelectText();

	/**
	 * 儲存先目前手寫資料，可能在切換 PDF 頁面或收回至背景執行程序時執行。
	 *
	 * @return 手寫資料儲存結果。
	 */
	public abstract boolean saveDraw();

	/**
	 * 初始化此單元使用資源。
	 */
	private void reinit() {
		// Cancels every pending load so that a result arriving late cannot write a previous page's
		// data into the fields of the page about to be shown.
		if (mDrawEntire != null) {
			mDrawEntire.cancel();
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel();
			mDrawPatch = null;
		}

		if (mGetLinkInfo != null) {
			// cancel(true) on an AsyncTask means onPostExecute is not called for it, so mLinks,
			// mText and mLinseData are not overwritten afterwards by that task.
			mGetLinkInfo.cancel(true);
			mGetLinkInfo = null;
		}

		if (mGetText != null) {
			mGetText.cancel(true);
			mGetText = null;
		}

		if (mGetSelectText != null) {
			mGetSelectText.cancel(true);
			mGetSelectText = null;
		}

		// mIsBlank stops the overlay from painting search and link boxes until setPage clears it.
		mIsBlank = true;
		mPageNumber = 0;

		// Gives mSize a value before the first setPage so onMeasure and getPageViewScale have
		// something to divide by; setPage replaces it only when it receives a crop rectangle.
		if (mSize == null) {
			mSize = mParentSize;   // 給予初始值
		}

		if (mEntire != null) {
			mEntire.setImageBitmap(null);
			mEntire.invalidate();
		}

		if (mPatch != null) {
			mPatch.setImageBitmap(null);
			mPatch.invalidate();
		}

		// 局部繪圖相關清除。
		mPatchViewSize = null;
		mPatchLayoutArea = null;
		mPatchArea = null;

		mSearchBoxes = null;
		mLinks = null;
		mSelectBox = null;
		mText = null;

		// The read-aloud text and sentence boxes belong to the old page as well.
		perSentenceContents = null;
		perParagraphContents = null;
		perSentenceRects = null;
		// perLineContents and preLineIndex are not touched here; setPage empties and zeroes them
		// after the new page number is stored.
		perSentenceIndex = 0;
		perParagraphIndex = 0;
	}

	/**
	 * Resets state and removes the busy indicator but keeps the bitmap holders, so the view can be
	 * reused for another page.
	 */
	public void releaseResources() {
		reinit();

		if (mBusyIndicator != null) {
			removeView(mBusyIndicator);
			mBusyIndicator = null;
		}
	}

	/**
	 * After this both holders are null; the draw callbacks test them for null before showing a
	 * bitmap, but a new render would receive a null holder.
	 */
	public void releaseBitmaps() {
		reinit();

		if (mEntireBm != null)
			mEntireBm.recycle();
		mEntireBm = null;

		if (mPatchBm != null)
			mPatchBm.recycle();
		mPatchBm = null;
	}

	/**
	 * 清空此單元顯示資料。
	 *
	 * @param page int 當前頁面索引值。
	 */
	public void blank(int page) {
		// 同一個 PageView 如果繪圖不同頁面內容，需要將之前參數或繪圖資料清除
		reinit();

		// Stored so getPage reports the new page even before setPage runs; the busy indicator is
		// only created when none is attached yet.
		mPageNumber = page;

		if (mBusyIndicator == null) {
			mBusyIndicator = new ProgressBar(mContext);
			mBusyIndicator.setIndeterminate(true);
			mBusyIndicator.setBackgroundResource(R.drawable.busy);
			addOrRemoveView(true, mBusyIndicator);
		}

		setBackgroundColor(BACKGROUND_COLOR);    // 白色背景
	}

	/***
	 * 呈現依螢幕尺寸決定的高畫質文件
	 *
	 * @param page 傳入繪製頁面索引值。
	 * @param size 頁面大小 Point。
	 * @param cropPageRect 裁切單元大小 RectF。
	 */
	public void setPage(int page, PointF size, RectF cropPageRect) {
		// Cancel pending render task
		if (mDrawEntire != null) {
			// Only the entire-page render is cancelled here; a pending patch render is left to
			// updateHq, removeHq or reinit.
			mDrawEntire.cancel();
			mDrawEntire = null;
		}

		// Clearing the blank flag lets the overlay paint search and link boxes again.
		mIsBlank = false;

		//筆劃相關
		if (mSearchView != null) {
			mSearchView.invalidate();
		}
		if (mSelectView != null) {
			mSelectView.invalidate();
		}
		if (mGetSelectText != null) {
			mGetSelectText.cancel(true);
			mGetSelectText = null;
		}

		// 呈現書籤。
		if (viewBookmark == null) {
			viewBookmark = new View(mContext);
			viewBookmark.setBackgroundResource(R.drawable.view_pic_bookmark);
			addOrRemoveView(true, viewBookmark);
		}

		// 當前單元索引值欄位保存
		mPageNumber = page;
		// mEntire is added before mPatch, and children are drawn in insertion order, so the patch
		// bitmap sits on top of the entire-page bitmap.
		if (mEntire == null) {
			// 單元內容保存。
			mEntire = new OpaqueImageView(mContext);
			mEntire.setScaleType(ImageView.ScaleType.MATRIX);
			addOrRemoveView(true, mEntire);
		}

		if (mPatch == null) {
			// 單元局部輔助內容保存。
			mPatch = new OpaqueImageView(mContext);
			mPatch.setScaleType(ImageView.ScaleType.MATRIX);
			addOrRemoveView(true, mPatch);
		}

		// 調整縮放比例與顯示尺寸
		if (cropPageRect != null) {
			// Fits the crop width to the parent width. Example: parent 1080 wide, crop 540×720,
			// page 600×800, crop left 30: mSourceScale 2, mSize 1080×1440, realSize 1200×1600,
			// cropPageSize.left 60. The int casts truncate fractions.
			mSourceScale = mParentSize.x / cropPageRect.width();
			Point newSize = new Point((int) (cropPageRect.width() * mSourceScale), (int) (cropPageRect.height() * mSourceScale));
			realSize.x = (int) (size.x * mSourceScale);
			realSize.y = (int) (size.y * mSourceScale);

			mSize = newSize;
			cropPageSize = new Rect((int) (cropPageRect.left * mSourceScale),
					(int) (cropPageRect.top * mSourceScale),
					(int) (cropPageRect.right * mSourceScale),
					(int) (cropPageRect.bottom * mSourceScale));
		}

		mEntire.setImageBitmap(null);
		mEntire.invalidate();

		// 文件連結內容取得
		mGetLinkInfo = new AsyncTask<Void, Void, LinkInfo[]>() {
			@Override
			protected LinkInfo[] doInBackground(Void... v) {
				return getLinkInfo();
			}

			@Override
			protected void onPostExecute(LinkInfo[] v) {
				mLinks = v;
				if (mSearchView != null) {
					mSearchView.invalidate();
				}
			}
		};
		mGetLinkInfo.execute();

		// 整頁文件繪圖
		mDrawEntire = new CancellableAsyncTask<Void, Void>(getDrawPageTask(mEntireBm, realSize.x, realSize.y,
				cropPageSize.left, cropPageSize.top,
				cropPageSize.width(), cropPageSize.height())) {
			// Runs on the UI thread before the background render: clears the old image and shows
			// white until the new bitmap arrives.
			public void onPreExecute() {
				// 清空圖片資料
				setBackgroundColor(BACKGROUND_COLOR);
				mEntire.setImageBitmap(null);
				mEntire.invalidate();

				// 體現讀取螢幕。
				if (mBusyIndicator == null) {
					// Reached only when blank has not already added an indicator; it is attached
					// invisible and shown after PROGRESS_DIALOG_DELAY.
					mBusyIndicator = new ProgressBar(mContext);
					mBusyIndicator.setIndeterminate(true);
					mBusyIndicator.setBackgroundResource(R.drawable.busy);
					addOrRemoveView(true, mBusyIndicator);
					mBusyIndicator.setVisibility(INVISIBLE);
					mHandler.postDelayed(new Runnable() {
						// The null check matters because onPostExecute may remove the indicator
						// before the delayed runnable fires.
						public void run() {
							if (mBusyIndicator != null)
								mBusyIndicator.setVisibility(VISIBLE);
						}
					}, PROGRESS_DIALOG_DELAY);
				}

			}

			// Removes the indicator, shows the rendered bitmap and turns the background
			// transparent, so white shows only while a render is pending.
			public void onPostExecute(Void result) {
				removeView(mBusyIndicator);
				mBusyIndicator = null;
				// 繪圖內容呈現
				if (mEntireBm != null) {
					mEntire.setImageBitmap(mEntireBm.getBitmap());
				}

				mEntire.invalidate();


				setBackgroundColor(Color.TRANSPARENT);
			}
		};

		mDrawEntire.execute();

		// 建立搜尋畫面。
		if (mSearchView == null) {
			// Overlay painted in view pixels: each stored page-unit value is multiplied by the
			// current page scale, in the order search boxes, links, selected text, ink.
			mSearchView = new View(mContext) {
				@Override
				protected void onDraw(final Canvas canvas) {
					super.onDraw(canvas);
					canvas.save();

					canvas.restore();
					final float scale = getPageViewScale();

					// Work out current total scale factor
					// from source to view

					Paint paint = new Paint();
					Paint dotPaint = new Paint();

					// In crop mode neither search boxes nor link boxes are painted.
					if (!mIsBlank && mSearchBoxes != null && !Config.cropMode) {
						paint.setColor(HIGHLIGHT_COLOR);
						for (RectF rect : mSearchBoxes) {
							canvas.drawRect(rect.left * scale, rect.top * scale,
									rect.right * scale, rect.bottom * scale,
									paint);
						}
					}

					// 只要文件有 link 內容資料，且有啟動過顯示連結。
					// 將連結框線畫在圖層。
					if (!mIsBlank && mLinks != null && mHighlightLinks && Config.enableDrawLink && !Config.cropMode) {
						paint.setColor(LINK_COLOR);
						for (int i = 0; i < mLinks.length; i++) {
							// The link at mSelectedLinkIndex is skipped; with the default -1 every
							// link is painted.
							if (mSelectedLinkIndex != i) {
								canvas.drawRect(mLinks[i].rect.left * scale, mLinks[i].rect.top * scale,
										mLinks[i].rect.right * scale, mLinks[i].rect.bottom * scale,
										paint);
							}
						}

					}

					// Needs both a selection box and the page text from selectText; per line the
					// word rectangles are merged into one box, and empty lines are skipped.
					if (mSelectBox != null && mText != null) {
						Paint drawMarkupPaint = getDrawMarkupPaint();
						// getDrawMarkupPaint returns null without annotation config or for an
						// unhandled pen type, and then no selection is painted.
						if (null != drawMarkupPaint) {
							processSelectedText(new TextProcessor() {
								RectF rect;

								public void onStartLine() {
									rect = new RectF();
								}

								public void onWord(TextWord word) {
									rect.union(word);


								}

								public void onEndLine() {
									if (!rect.isEmpty()) {
										canvas.drawRect(rect.left * scale, rect.top * scale,
												rect.right * scale, rect.bottom * scale,
												drawMarkupPaint);
									}
								}


							});
						}
					}

					// All multi-point strokes go into one Path that is drawn once below;
					// single-point strokes are painted as dots right away.
					if (mDrawing != null) {
						//筆跡繪圖
						Path path = new Path();
						for (ArrayList<PointF> arc : mDrawing) {
							if (arc.size() >= 2) {
								Iterator<PointF> iit = arc.iterator();
								PointF p = iit.next();
								float mX = p.x * scale;
								float mY = p.y * scale;


								path.moveTo(mX, mY);
								// Each point becomes the end of a quadratic curve whose control is
								// the previous point, ending at the midpoint. Example at scale 1
								// with points (0,0),(10,0),(20,10): moveTo(0,0), quadTo(0,0,5,0),
								// quadTo(10,0,15,5), then lineTo(20,10) closes to the last point.
								while (iit.hasNext()) {
									p = iit.next();
									float x = p.x * scale;
									getSelectViewScreenLocation();
									float y = p.y * scale;
									float cX = (x + mX) / 2;
									float cY = (y + mY) / 2;
									path.quadTo(mX, mY, cX, cY);
									mX = x;
									mY = y;
								}


								path.lineTo(mX, mY);
							} else if (arc.size() == 1) {
								//單點繪製
								PointF p = arc.get(0);
								// The dot radius is half the configured pen size and is not
								// multiplied by scale, unlike its centre.
								if ((null != kmpdfFactory) && (null != kmpdfFactory.annotConfig)) {
									dotPaint.setColor(kmpdfFactory.annotConfig.markerPenColor_ink);
									dotPaint.setAlpha(kmpdfFactory.annotConfig.markerPenAlpha_ink);
									canvas.drawCircle(p.x * scale, p.y * scale, kmpdfFactory.annotConfig.markerPenSize_ink / 2f, dotPaint);
								}
							}
						}
						// Without an ink paint the multi-point strokes are built but not drawn,
						// while single dots above still are.
						if ((null != kmpdfFactory) && (null != kmpdfFactory.annotConfig) && (null != kmpdfFactory.annotConfig.markerPenPaint_ink)) {
							// Paint 預設使用 annotConfig.markerPenPaint_ink。
							canvas.drawPath(path, kmpdfFactory.annotConfig.markerPenPaint_ink);
						}
					}

				}
			};
			// bringToFront keeps the overlay above mEntire and mPatch, which were added earlier.
			addOrRemoveView(true, mSearchView);
			mSearchView.bringToFront();
		}
		// 建立選取文字圖層。
		if (mSelectView == null) {
			// The magnifier and selection view are created here but attached later: the selection
			// view by setSelectBox or selectViewText, the magnifier on touch down outside Normal
			// mode.
			mSelectMagnifier = new MagnifierView(mContext);
			mSelectView = new TextSelectView(mContext, kmpdfFactory);
			mSelectView.setCallbackTouch(new TextSelectTouchCallback() {
				@Override
				public void selectTouchDown() {
					// 選字單元塊與長按 RelativeLayout 會互相干擾，因此選字功能需要先關閉污點功能。
					closeBubbleMenu();

					// In Normal mode a touch down dismisses the selection view; in any other mode
					// it shows the magnifier instead.
					if (TextSelectView.mCurrentMode == TextSelectView.SelectMode.Normal)
						removeView(mSelectView);
					else
						addOrRemoveView(true, mSelectMagnifier);
				}

				@Override
				public void selectTouchMove() {
					// Picks the bitmap to magnify: the entire-page bitmap at base zoom, otherwise
					// the patch bitmap, and gives up for this move when that bitmap is missing or
					// recycled.
					float pageScale = getPageViewScale();
					Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
					// Base zoom is detected when either width or height matches mSize, so a view
					// equal to mSize in just one dimension still uses the entire-page bitmap.
					if (rect.width() == mSize.x || rect.height() == mSize.y) {
						//小圖
						if (mSelectView != null) {
							mSelectView.setMinimunSize(true);
						}
						if (mEntireBm != null && mEntireBm.getBitmap() != null && !mEntireBm.getBitmap().isRecycled()) {
							Rect rectZoom = mSelectView.getMagnifierArea(mEntireBm.getBitmap().getWidth(), mEntireBm.getBitmap().getHeight());
							scalemap = KMBitmapUtil.cropBitmap(mEntireBm.getBitmap(), rectZoom, false);
						} else {
							return;
						}
					} else {
						//高畫質
						if (mSelectView != null) {
							mSelectView.setMinimunSize(false);
						}
						if (mPatchBm != null && mPatchBm.getBitmap() != null && !mPatchBm.getBitmap().isRecycled()) {
							Rect rectZoom = mSelectView.getMagnifierArea(mPatchBm.getBitmap().getWidth(), mPatchBm.getBitmap().getHeight());
							scalemap = KMBitmapUtil.cropBitmap(mPatchBm.getBitmap(), rectZoom, false);
						} else {
							return;
						}
					}

					// The crop is enlarged by a factor from getMagnificationTimes and drawn at the
					// last move position recorded by dispatchTouchEvent.
					if (scalemap != null) {
						scalemap = KMBitmapUtil.scaleImage(scalemap, getMagnificationTimes(pageScale));
						mSelectMagnifier.overDraw(scalemap, (int) pageView_ontouchx, (int) pageView_ontouchy, pageScale);
					}
				}

				@Override
				public void selectTouchUp() {
					closeMagnifier();

					// Only a selection left in a non-Normal mode gets the edit bubble menu on
					// release.
					if (TextSelectView.mCurrentMode != TextSelectView.SelectMode.Normal) {
						openBubbleMenu(OPEN_SELECT_MENU_TYPE_EDIT, mSelectView.getSelectViewRectF());
					}
				}

				@Override
				public void setScreenSize(float screenWidth, float screenHeight) {
					selectWidth_screen = screenWidth;
					selectHeight_screen = screenHeight;
				}
			});
		}

		// 建立長按無文件內容的小黑點
		if (mSmallAndBlankView == null) {
			// Created once with wrap-content size; selectViewText attaches it only for a long
			// press on a blank area.
			mSmallAndBlankView = new SmallAndBlankView(mContext);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);   //面積
			mSmallAndBlankView.setLayoutParams(lp);
		}

		// Loads the selectable lines once per page; update() nulls a finished task so the next
		// setPage loads them again. The result feeds long-press selection in selectViewText.
		if (mGetSelectText == null) {
			mGetSelectText = new AsyncTask<Void, Void, List<ShowLine>>() {
				@Override
				protected List<ShowLine> doInBackground(Void... voids) {
					return getSelectText();
				}

				@Override
				protected void onPostExecute(List<ShowLine> lines) {
					mLinseData = lines;
				}
			};
			mGetSelectText.execute();
		}

		// Pushes the window position to the selection view and magnifier so their touch
		// coordinates match the screen.
		getSelectViewScreenLocation();
		// 進行繪圖區塊的計算。
		requestLayout();

		// 換頁後清除已載入的 TTS 內容，索引值歸零。
		if (null != perParagraphContents) {
			// The read-aloud caches are emptied rather than nulled; the getPer*Content getters
			// treat an empty list as missing and reload for the new page.
			perParagraphContents.clear();
		}

		if (null != perSentenceContents) {
			perSentenceContents.clear();
		}

		if (null != perLineContents) {
			perLineContents.clear();
		}

		perSentenceRects = null;
		perSentenceIndex = 0;
		perParagraphIndex = 0;
		preLineIndex = 0;
	}

	private Paint getDrawMarkupPaint() {
		// 根據標記的類型來決定使用哪一種畫筆。
		if ((null != kmpdfFactory) && (null != kmpdfFactory.annotConfig)) {
			// Chooses the paint for the current pen type from annotation config; COPY_TEXT builds
			// its own paint once and reuses it. No config or another pen type returns null.
			switch (kmpdfFactory.annotConfig.markerPenType) {
				case UNDER_LINE:    //底線
					return kmpdfFactory.annotConfig.markerPenPaint_underline;
				case HIGH_LIGHT:    //螢光筆
					return kmpdfFactory.annotConfig.markerPenPaint_highlight;
				case STRIK_EOUT:    //刪除線
					return kmpdfFactory.annotConfig.markerPenPaint_strikeout;
				case SQUIGGLY: // 波浪線
					return kmpdfFactory.annotConfig.markerPenPaint_squiggly;
				case COPY_TEXT: //選取文字
					if (copyTextPaint == null) {
						copyTextPaint = new Paint();
						copyTextPaint.setColor(BOX_COLOR);
					}
					return copyTextPaint;
				default:
					break;
			}
		}
		return null;
	}


	/***
	 * 當頁面呈現後的動作狀態。
	 */
	private void executeAfterInvalidate() {
		// 版面變換時關閉註釋功能
		if (removeAnnotView) {
			// Both flags are cleared first, so one call removes the editing views only once, and
			// the next render starts with isUpdataHQ false.
			isUpdataHQ = false;
			removeAnnotView = false;

			if (null != squareOrCircleView) {
				addOrRemoveView(false, squareOrCircleView);
				squareOrCircleView = null;
			}
			if (null != lineOrArrowView) {
				addOrRemoveView(false, lineOrArrowView);
				lineOrArrowView = null;
			}

			dismissAllContextMenu();
			if (null != kmPDFLinkAnnotationView) {
				addOrRemoveView(false, kmPDFLinkAnnotationView);
				kmPDFLinkAnnotationView = null;
			}
			if (null != kmPDFLinkAnnotMoveableView) {
				addOrRemoveView(false, kmPDFLinkAnnotMoveableView);
				kmPDFLinkAnnotMoveableView = null;
			}
			if (null != movedFreeText) {
				// Focus is dropped before removal, and a FREETEXT_MODIFY edit mode is reset to
				// NULL so no edit state outlives the view.
				movedFreeText.setFocus(false);
				addOrRemoveView(false, movedFreeText);
				movedFreeText = null;
				if ((null != kmpdfFactory) && (null != kmpdfFactory.kmpdfAnnotEditMode) && (kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY)) {
					kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
				}
			}

			// The same mode reset applies when new free-text boxes are discarded.
			if ((null != mFreeTextViews) && (mFreeTextViews.size() > 0)) {
				cancelFreeText();
				if ((null != kmpdfFactory) && (null != kmpdfFactory.kmpdfAnnotEditMode) && (kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.FREETEXT_MODIFY)) {
					kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
				}
			}
			if (null != kmPDFStampView) {
				addOrRemoveView(false, kmPDFStampView);
				kmPDFStampView = null;
			}
			if (null != kmPDFNoteAnnotView) {
				addOrRemoveView(false, kmPDFNoteAnnotView);
				kmPDFNoteAnnotView = null;
			}
			cancelSignView();

		}
	}


	/**
	 * 關閉簽名功能
	 *
	 * @return true
	 */
	public abstract boolean cancelSignView();

	/**
	 * 取消文字註釋功能
	 *
	 * @return true
	 */
	public boolean cancelFreeText() {
		// Detaches every new free-text box, drops its focus and empties the list; every entry's
		// freeTextEditView is used without a null check, and the return value is always true.
		for (int i = 0; i < mFreeTextViews.size(); i++) {
			addOrRemoveView(false, mFreeTextViews.get(i).freeTextEditView);
			mFreeTextViews.get(i).freeTextEditView.clearFocus();
			mFreeTextViews.get(i).freeTextEditView.setFocus(false);
		}
		mFreeTextViews.clear();
		return true;
	}


	/**
	 * 判斷當前頁面繪圖單元，是否有指定的功能會有顯示需求。
	 *
	 * @param add true 為確認繪圖單元不存在有要求功能單元，則將該功能單元 paste。
	 *            false 為確認繪圖單元存在有，則將該功能單元 remove。
	 * @param mView 該功能單元。
	 */
	public void addOrRemoveView(boolean add, View mView) {
		// A null view is ignored.
		if (mView == null) {
			return;
		}

		// Adds only a view with no parent; any other call, including add=true for a view that
		// already has a parent, goes to removeView.
		if (add && mView.getParent() == null)
			addView(mView);
		else {
			removeView(mView);
		}
	}

	//檢查view是否已經存在
	private boolean containsChildView(View view) {
		// Compares by reference against each direct child of this group.
		for (int i = 0; i < getChildCount(); i++)
			if (view == getChildAt(i))
				return true;
		return false;
	}

	/**
	 * 搜尋文字儲存。
	 *
	 * @param searchBoxes 搜尋文字。
	 */
	public void setSearchBoxes(RectF searchBoxes[]) {
		// The boxes are in page units; the overlay scales them when it repaints.
		mSearchBoxes = searchBoxes;
		if (mSearchView != null)
			mSearchView.invalidate();
	}

	/**
	 * 當 PDF 註標有超連結效果時，設定超連結區塊。
	 *
	 * @param highlight PDF 文件含有 Link 內容功能而且啟動呈現 Link 功能。
	 */
	public void setLinkHighlighting(boolean highlight) {
		mHighlightLinks = highlight;
		if (mSearchView != null)
			mSearchView.invalidate();
	}

	/**
	 * 取消文字選取。
	 */
	public void deselectText() {
		// mSearchView is used unchecked, so this needs setPage to have run first.
		mSelectBox = null;
		mSearchView.invalidate();
	}
	//存放文字
	private List<ShowLine> mLinseData;

	/**
	 * 文字選取座標位置。
	 *
	 * @param x0 選取矩形座標 x0。
	 * @param y0 選取矩形座標 y0。
	 * @param x1 選取矩形座標 x1。
	 * @param y1 選取矩形座標 y1。
	 */
	public void selectText(float x0, float y0, float x1, float y1) {
		// Screen point to page units: subtract the view origin, divide by scale. Example: left
		// 100, scale 2, x0 300 gives docRelX0 100.
		float scale = getPageViewScale();
		float docRelX0 = (x0 - getLeft()) / scale;
		float docRelY0 = (y0 - getTop()) / scale;
		float docRelX1 = (x1 - getLeft()) / scale;
		float docRelY1 = (y1 - getTop()) / scale;
		// The box is normalised so left ≤ right and top ≤ bottom whatever the drag direction,
		// while firstPoint and lastPoint keep the direction for TextSelector.
		mSelectBox = new SelectBoxRect();
		mSelectBox.left = (docRelX0 < docRelX1 ? docRelX0 : docRelX1);
		mSelectBox.right = (docRelX0 > docRelX1 ? docRelX0 : docRelX1);
		mSelectBox.top = (docRelY0 < docRelY1 ? docRelY0 : docRelY1);
		mSelectBox.bottom = (docRelY0 > docRelY1 ? docRelY0 : docRelY1);
		mSelectBox.firstPoint = new PointF(docRelX0, docRelY0);
		mSelectBox.lastPoint = new PointF(docRelX1, docRelY1);
		mSearchView.invalidate();

		// Page text is fetched once per page; until it arrives mText is null and the overlay draws
		// no selection.
		if (mGetText == null) {
			mGetText = new AsyncTask<Void, Void, TextWord[][]>() {
				@Override
				protected TextWord[][] doInBackground(Void... params) {
					return getText();
				}

				@Override
				protected void onPostExecute(TextWord[][] result) {
					mText = result;
					mSearchView.invalidate();
				}
			};
			mGetText.execute();
		}


	}

	/**
	 * 開始繪圖
	 *
	 * @param x 繪圖座標 X 軸
	 * @param y 繪圖座標 Y 軸
	 */
	public void startDraw(float x, float y) {
		// Stores the touch in page units, so the stroke keeps its place when the zoom changes.
		// Example: y 500, top 100, scale 2 gives docRelY 200.
		float scale = getPageViewScale();    //取得縮放比例。
		float docRelX = (x - getLeft()) / scale;
		float docRelY = (y - getTop()) / scale;

		if (mDrawing == null)
			mDrawing = new ArrayList<ArrayList<PointF>>();

		// Each startDraw begins a new stroke; continueDraw appends to the last one.
		ArrayList<PointF> arc = new ArrayList<PointF>();
		arc.add(new PointF(docRelX, docRelY));
		mDrawing.add(arc);
		//筆劃加入圖層
		mSearchView.invalidate();
	}

	/**
	 * 擦除動作前起始位置。
	 *
	 * @param x 繪圖座標 X 軸
	 * @param y 繪圖座標 Y 軸
	 */
	public void erase_start(float x, float y) {

	}

	/**
	 * 擦除繪圖座標 X 軸
	 */
	private float lastDrawX = -1;
	/**
	 * 擦除繪圖座標 Y 軸
	 */
	private float lastDrawY = -1;

	/**
	 * 橡皮擦的範圍半徑
	 */
	private float radius = 60;

	/**
	 * 精確度
	 */
	private float precision = 0.2f;

	/**
	 * 擦除筆劃，將橡皮擦範圍內的筆劃切斷移除。
	 *
	 * @param x 繪圖座標 X 軸
	 * @param y 繪圖座標 Y 軸
	 */
	public synchronized void eraseDraw(float x, float y) {
		// Erases within a circle of radius 60 page units around the touch, splitting each stroke
		// into the pieces outside it; lastDrawX/Y hold the previous point of the stroke being
		// walked, with -1 meaning none yet.
		float scale = getPageViewScale();
		float docRelX = (x - getLeft()) / scale;
		float docRelY = (y - getTop()) / scale;
		// Nothing is drawn yet, so there is nothing to erase.
		if (mDrawing == null)
			return;
		//先儲存每一筆畫從起點到擦過的點　到另外的arraylist
		ArrayList<ArrayList<PointF>> newDrawing = new ArrayList<>();
		// Tracks whether any point or segment was cut; without a cut mDrawing is kept as it is.
		boolean hasErased = false;
		//判斷每筆畫的每一個點的最短距離是否小於少於等於橡皮擦的範圍半徑
		for (int line = 0; line < mDrawing.size(); line++) {
			//小於 則儲存起來之後的點不再偵測
			//不小於 儲存和背景顏色一樣的圓圈到另外的arraylist
			//判斷每點之間是否會切過圓圈，會則新建一個array 從交點開始
			ArrayList<PointF> lineArr = new ArrayList<PointF>();
			for (int dot = 0; dot < mDrawing.get(line).size(); dot++) {

				// First point of a stroke: dropped if inside the eraser circle, otherwise it
				// starts the first piece.
				if (lineArr.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {
					if (isInEraserCenterCircle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y)) {
						hasErased=true;
					} else {
						lineArr.add(mDrawing.get(line).get(dot));


					}
					// Recorded either way, so the next point can be judged against it.
					lastDrawX = mDrawing.get(line).get(dot).x;
					lastDrawY = mDrawing.get(line).get(dot).y;
				} else if (lineArr.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {
					//上回是在圓圈裡，這次又進圓圈==>不取
					if (isInEraserCenterCircle(docRelX, docRelY, lastDrawX, lastDrawY)) {
						// Previous point was inside the circle (the piece is empty after it); a
						// point still inside is skipped and only becomes the new previous point.
						if (isInEraserCenterCircle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y)) {
							lastDrawX = mDrawing.get(line).get(dot).x;
							lastDrawY = mDrawing.get(line).get(dot).y;
						} else {
							//會延伸的線這次是截半
							PointF pointF = getOnePoint_Line_Circle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y, lastDrawX, lastDrawY);
							lineArr.add(pointF);
							lineArr.add(mDrawing.get(line).get(dot));
							lastDrawX = mDrawing.get(line).get(dot).x;
							lastDrawY = mDrawing.get(line).get(dot).y;
						}
						hasErased = true;
					}
				} else {
					// A piece is open and this point falls inside: the piece ends at the crossing
					// where the segment enters the circle, and an empty piece waits for the exit.
					if (isInEraserCenterCircle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y)) {
						PointF pointF = getOnePoint_Line_Circle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y, lastDrawX, lastDrawY);
						lineArr.add(pointF);
						newDrawing.add(lineArr);

						lineArr = new ArrayList<>();
						lastDrawX = mDrawing.get(line).get(dot).x;
						lastDrawY = mDrawing.get(line).get(dot).y;
						hasErased = true;
					} else {
						// Both ends lie outside the circle, but the segment between them may still
						// pass through it. Two crossings split the piece: the first crossing
						// closes the old piece, and the second starts the new one. A segment that
						// only touches the circle keeps its point, as one that misses it does.
						PointF pointF[] = getTwoPoint_Line_Circle(docRelX, docRelY, mDrawing.get(line).get(dot).x, mDrawing.get(line).get(dot).y, lastDrawX, lastDrawY);
						// Fewer than two crossings (a miss or a tangent) keep the point in the
						// current piece.
						if (pointF.length < 2) {
							lineArr.add(mDrawing.get(line).get(dot));
							lastDrawX = mDrawing.get(line).get(dot).x;
							lastDrawY = mDrawing.get(line).get(dot).y;

						} else if (pointF.length == 2) {
							// Example: eraser at (0,0), segment from (-100,0) to (100,0): the
							// piece closes at (-60,0) and a new one starts at (60,0) then (100,0).
							lineArr.add(pointF[0]);
							newDrawing.add(lineArr);
							lineArr = new ArrayList<>();
							lineArr.add(pointF[1]);
							lineArr.add(mDrawing.get(line).get(dot));
							lastDrawX = mDrawing.get(line).get(dot).x;
							lastDrawY = mDrawing.get(line).get(dot).y;
							hasErased = true;
						}
					}

				}

			}
			// The last open piece of the stroke is kept only if it holds points.
			if (lineArr.size() > 0) {
				newDrawing.add(lineArr);
			}
			// Reset so the next stroke starts with no previous point.
			lastDrawX = -1;
			lastDrawY = -1;
		}
		// The overlay repaints only when a cut was made.
		if(hasErased){
			mDrawing = newDrawing;
			mSearchView.invalidate();
		}
	}

	/**
	 * 是否點在圓心點的圓圈裡
	 *
	 * @param eraserX eraser錯取到的座標值 X
	 * @param eraserY eraser錯取到的座標值 Y
	 * @param drawX   繪圖座標 X 軸
	 * @param drawY   繪圖座標 Y 軸
	 * @return true:在裡面 false:不再裡面
	 */
	private boolean isInEraserCenterCircle(float eraserX, float eraserY, float drawX, float drawY) {
		// Squared distance compared with radius squared, strict, so a point exactly on the circle
		// counts as outside. Example: eraser (100,100), point (130,140): 900+1600=2500 < 3600,
		// inside.
		return (eraserX - drawX) * (eraserX - drawX) + (eraserY - drawY) * (eraserY - drawY) < radius * radius;
	}

	/**
	 * 求圓圈與線交點 一點
	 *
	 * @param eraserX 原點座標X
	 * @param eraserY 原點座標Y
	 * @param drawX   要繪圖的座標 X 軸
	 * @param drawY   要繪圖的座標 Y 軸
	 * @param lastX   前一次要繪圖的座標 X 軸
	 * @param lastY   前一次要繪圖的座標 Y 軸
	 * @return 回傳 PointF
	 */
	private PointF getOnePoint_Line_Circle(float eraserX, float eraserY, float drawX, float drawY, float lastX, float lastY) {
		// Returns the crossing of the circle with the segment from (lastX, lastY) to (drawX,
		// drawY) that lies on the segment. If the first root fails the on-segment test, the other
		// root is returned without being checked.
		//判斷是否垂直
		if (drawX == lastX) {
			// Vertical segment: the crossings lie on x = drawX at eraserY ± sqrt(r² − dx²).
			double y0 = eraserY - Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
			double y1 = eraserY + Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
			//判斷 y0 是否位於 drawY 與 lastY 之間
			if ((Math.abs(y0 - drawY) + Math.abs(y0 - lastY) - Math.abs(drawY - lastY)) < precision) {
				return new PointF(drawX, (float) y0);
			} else {
				return new PointF(drawX, (float) y1);
			}
		} else {
			// Otherwise the segment's line y = ax + b is substituted into the circle, giving Ax² +
			// Bx + C = 0 with the two roots x1 and x2.
			double a = (lastY - drawY) / (lastX - drawX);
			double b = (lastX * drawY - drawX * lastY) / (lastX - drawX);
			double A = a * a + 1;
			double B = 2 * a * (b - eraserY) - 2 * eraserX;
			double C = eraserX * eraserX + (b - eraserY) * (b - eraserY) - radius * radius;
			double x1 = (-B + Math.sqrt(B * B - 4 * A * C)) / (2 * A);
			double x2 = (-B - Math.sqrt(B * B - 4 * A * C)) / (2 * A);
			double y1 = a * x1 + b;
			double y2 = a * x2 + b;
			//(x1,y1) 是否位於線段上
			if ((Math.abs(twoPointLength(x1, y1, drawX, drawY) + twoPointLength(x1, y1, lastX, lastY)
					- twoPointLength(drawX, drawY, lastX, lastY)) < precision)) {
				// The root whose distances to both ends add up to the segment length, within
				// precision, lies on the segment. Example: eraser (0,0), from (-100,0) to (0,0):
				// roots ±60; 60 fails, so (-60,0) is returned.
				return new PointF((float) x1, (float) y1);
			} else {
				return new PointF((float) x2, (float) y2);
			}
		}
	}

	/**
	 * 計算兩點距離
	 *
	 * @param x1 第一點座標X
	 * @param y1 第一點座標Y
	 * @param x2 第二點座標X
	 * @param y2 第二點座標Y
	 * @return double 距離
	 */
	private double twoPointLength(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/**
	 * 求圓圈與線交點 二點
	 *
	 * @param eraserX 原點座標X
	 * @param eraserY 原點座標Y
	 * @param drawX   要繪圖的座標 X 軸
	 * @param drawY   要繪圖的座標 Y 軸
	 * @param lastX   前一次要繪圖的座標 X 軸
	 * @param lastY   前一次要繪圖的座標 Y 軸
	 * @return 回傳 PointF[]
	 */
	private PointF[] getTwoPoint_Line_Circle(float eraserX, float eraserY, float drawX, float drawY, float lastX, float lastY) {
		//求直線方程式 Ax+By+C=0
		//求點到直線距離
		double AA = lastY - drawY;
		// AA, BB and CC are the coefficients of the line through the two points in Ax + By + C = 0
		// form, used for the centre-to-line distance.
		double BB = drawX - lastX;
		double CC = (lastX - drawX) * drawY - (lastY - drawY) * drawX;
		// A centre farther than the radius from the line means no crossing: an empty array.
		if ((Math.abs(AA * eraserX + BB * eraserY + CC) / Math.sqrt(AA * AA + BB * BB)) > radius) {
			return new PointF[0];
		} else if (Math.abs((Math.abs(AA * eraserX + BB * eraserY + CC) / Math.sqrt(AA * AA + BB * BB) - radius)) < precision) {
			// A distance within precision of the radius is treated as a tangent: a one-element
			// array whose element is null; eraseDraw reads only its length.
			return new PointF[1];
		} else {//穿過2點 vs 1點與or 切線
			//判斷是否垂直
			if (drawX == lastX) {
				double y0 = eraserY - Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
				double y1 = eraserY + Math.sqrt(radius * radius - (drawX - eraserX) * (drawX - eraserX));
				if ((pointIsInLine(drawX, y0, drawX, drawY, lastX, lastY)) && (pointIsInLine(drawX, y1, drawX, drawY, lastX, lastY))) {
					// Both crossings must lie on the segment; they are ordered with the one nearer
					// lastY first, so index 0 is where the segment enters the circle going from
					// last to draw.
					if (Math.abs(y0 - lastY) < Math.abs(y1 - lastY)) {
						return new PointF[]{new PointF(drawX, (float) y0), new PointF(drawX, (float) y1)};
					} else {
						return new PointF[]{new PointF(drawX, (float) y1), new PointF(drawX, (float) y0)};
					}

				} else {
					//交點不在線段上
					return new PointF[0];
				}

			} else {
				double a = (lastY - drawY) / (lastX - drawX);
				double b = (lastX * drawY - drawX * lastY) / (lastX - drawX);
				double A = a * a + 1;
				double B = 2 * a * (b - eraserY) - 2 * eraserX;
				double C = eraserX * eraserX + (b - eraserY) * (b - eraserY) - radius * radius;
				double x1 = (-B + Math.sqrt(B * B - 4 * A * C)) / (2 * A);
				double x2 = (-B - Math.sqrt(B * B - 4 * A * C)) / (2 * A);
				double y1 = a * x1 + b;
				double y2 = a * x2 + b;
				if ((pointIsInLine(x1, y1, drawX, drawY, lastX, lastY)) && (pointIsInLine(x2, y2, drawX, drawY, lastX, lastY))) {
					// Same ordering for the general case: the crossing nearer (lastX, lastY) comes
					// first.
					if (twoPointLength(x1, y1, lastX, lastY) < twoPointLength(x2, y2, lastX, lastY)) {
						return new PointF[]{new PointF((float) x1, (float) y1), new PointF((float) x2, (float) y2)};
					} else {
						return new PointF[]{new PointF((float) x2, (float) y2), new PointF((float) x1, (float) y1)};
					}
				} else {
					//經誤差修正後交點仍不在線段上，不取之
					return new PointF[0];
				}
			}

		}

	}

	/**
	 * 判斷一點在另外兩點組成的線段上
	 *
	 * @param x0 要判斷的點原始座標 X 軸
	 * @param y0 要判斷的點原始座標 Y 軸
	 * @param ax 連線點 A 座標 X 軸
	 * @param ay 連線點 A 座標 Y 軸
	 * @param bx 連線點 B 座標 X 軸
	 * @param by 連線點 B 座標 Y 軸
	 * @return true 在連線中間，false 不在連線中間
	 */
	private boolean pointIsInLine(double x0, double y0, double ax, double ay, double bx, double by) {
		// A point is on the segment when its distances to both ends add up to the segment length
		// within precision 0.2 page units.
		return Math.abs(twoPointLength(x0, y0, ax, ay) + twoPointLength(x0, y0, bx, by) - twoPointLength(ax, ay, bx, by)) < precision;
	}


	/**
	 * Edit state 操作。
	 *
	 * @param x X 軸座標。
	 * @param y Y 軸座標。
	 */
	public void continueDraw(float x, float y) {
		// Converts to page units the same way as startDraw.
		float scale = getPageViewScale();
		float docRelX = (x - getLeft()) / scale;
		float docRelY = (y - getTop()) / scale;

		// Without a started stroke the point is dropped.
		if (mDrawing != null && mDrawing.size() > 0) {
			ArrayList<PointF> arc = mDrawing.get(mDrawing.size() - 1);
			arc.add(new PointF(docRelX, docRelY));
			mSearchView.invalidate();

		}
	}

	/**
	 * 取消畫圖。
	 */
	public void cancelDraw() {
		// Drops every stroke, including erased pieces, and repaints.
		mDrawing = null;
		mSearchView.invalidate();
	}

	/**
	 * 取得繪圖位置資訊。
	 *
	 * @return PointF[][] 繪圖位置。
	 */
	protected PointF[][] getDraw() {
		// Returns null when nothing was drawn; otherwise one array per stroke, in drawing order.
		if (mDrawing == null)
			return null;
		PointF[][] path = new PointF[mDrawing.size()][];
		for (int i = 0; i < mDrawing.size(); i++) {
			ArrayList<PointF> arc = mDrawing.get(i);
			path[i] = arc.toArray(new PointF[arc.size()]);
		}
		return path;
	}

	/**
	 * The page angle is passed so TextSelector can account for rotated pages when matching words
	 * against the box.
	 */
	protected void processSelectedText(TextProcessor tp) {
		(new TextSelector(mText, mSelectBox, getPageAngle())).select(tp);
	}

	/**
	 * 取得頁面角度
	 * @return int 頁面角度
	 */
	public int getPageAngle(){
		// 0 when no document core is available.
		int pageAngle = 0;
		if ((null != kmpdfFactory) && (null != kmpdfFactory.core)) {
			pageAngle = kmpdfFactory.core.getPageAngle(mPageNumber);
		}
		return pageAngle;
	}

	@Override
	protected void onMeasure(int parentWidth, int parentHeight) {
		// 設定各個物件在元件當中的寬度與高度。
		// 進行各元件間的置放排序。
		int w, h;

		// An UNSPECIFIED parent gets mSize; any other mode takes the given size. Example: EXACTLY
		// 1080 measures 1080 wide.
		switch (MeasureSpec.getMode(parentWidth)) {
			case MeasureSpec.UNSPECIFIED:
				w = mSize.x;
				break;
			default:
				w = MeasureSpec.getSize(parentWidth);
		}
		switch (MeasureSpec.getMode(parentHeight)) {
			case MeasureSpec.UNSPECIFIED:
				h = mSize.y;
				break;
			default:
				h = MeasureSpec.getSize(parentHeight);
		}
		setMeasuredDimension(w, h);

		if (mBusyIndicator != null) {
			// The indicator is capped at half the smaller parent side, e.g. 540 for a 1080×1920
			// parent.
			int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
			// AT_MOST sits in the top mode bits, so OR-ing a positive size gives the same spec as
			// MeasureSpec.makeMeasureSpec(limit, AT_MOST).
			mBusyIndicator.measure(MeasureSpec.AT_MOST | limit,
					MeasureSpec.AT_MOST | limit);
		}

		// Free-text views are measured with this view's own specs.
		if (null != movedFreeText) {
			movedFreeText.measure(parentWidth, parentHeight);
		}
		for (FreeTextStruct freeTextStruct : mFreeTextViews) {
			if ((null != freeTextStruct) && (null != freeTextStruct.freeTextEditView)) {
				freeTextStruct.freeTextEditView.measure(parentWidth, parentHeight);
			}
		}

		if (mSmallAndBlankView != null) {
			mSmallAndBlankView.measure(parentWidth, parentHeight);
		}
	}

	/**
	 * 進行繪圖實體的尺寸調整與設定。
	 *
	 * @param changed
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {


		// A size or position change clears the selection box and closes the selection menus, since
		// their coordinates no longer match.
		if (changed) {
			// 版面變換時關閉選取文字
			setSelectBox(null);
			// 版面變換時關閉選單
			closeBubbleMenu();
		}

		int w = right - left;
		int h = bottom - top;
		if (mEntire != null) {
			// Stretches the mSize bitmap to the laid-out size. Example: mSize 1080×1440 laid out
			// 2160×2880 gives scale 2; the matrix is recomputed only when the child size differs.
			if (mEntire.getWidth() != w || mEntire.getHeight() != h) {
				mEntireMat.setScale(w / (float) mSize.x, h
						/ (float) mSize.y);
				mEntire.setImageMatrix(mEntireMat);
				mEntire.invalidate();
			}
			mEntire.layout(0, 0, w, h);
		}

		// Overlays use this view's own coordinates (0,0,w,h), while the annotation views below are
		// laid out with the left/top/right/bottom passed to this view.
		if (mSearchView != null)
			mSearchView.layout(0, 0, w, h);

		if (mSelectView != null)
			mSelectView.layout(0, 0, w, h);

		if (mSelectMagnifier != null) {
			mSelectMagnifier.layout(0, 0, w, h);
		}

		if (pdfSignView != null)
			pdfSignView.layout(left, top, right, bottom);

		if (mSmallAndBlankView != null) {
			mSmallAndBlankView.layout(0, 0, w, h);
		}

		// While the reader view reports scaling the patch no longer matches the zoom, so it is
		// dropped; updateHq builds a new one later.
		if ((kmpdfFactory != null) && (kmpdfFactory.getReaderView() != null) && kmpdfFactory.getReaderView().mScaling) {
			mPatchViewSize = null;
			mPatchArea = null;
			mPatchLayoutArea = null;
			if (mPatch != null) {
				mPatch.setImageBitmap(null);
				mPatch.invalidate();
			}
		} else {
			if (mPatch != null && mPatchLayoutArea != null) {
				mPatch.layout(mPatchLayoutArea.left, mPatchLayoutArea.top,
						mPatchLayoutArea.right, mPatchLayoutArea.bottom);
			}
		}

		if (mBusyIndicator != null) {
			int bw = mBusyIndicator.getMeasuredWidth();
			int bh = mBusyIndicator.getMeasuredHeight();
			// Centred. Example: w 1080, bw 100 gives left 490 and right 590.
			mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2, (w + bw) / 2,
					(h + bh) / 2);
		}
		if (squareOrCircleView != null) {
			squareOrCircleView.layout(left, top, right, bottom);
		}
		if (lineOrArrowView != null) {
			lineOrArrowView.layout(left, top, right, bottom);
		}
		if (null != kmPDFLinkAnnotationView) {
			kmPDFLinkAnnotationView.layout(left, top, right, bottom);
		}
		if (null != kmPDFLinkAnnotMoveableView) {
			kmPDFLinkAnnotMoveableView.layout(left, top, right, bottom);
		}

		for (FreeTextStruct freetextStruct : mFreeTextViews) {
			if ((null != freetextStruct) && (null != freetextStruct.freeTextEditView)) {
				freetextStruct.freeTextEditView.layout(left, top, right, bottom);
			}
		}
		if (null != movedFreeText) {
			movedFreeText.layout(left, top, right, bottom);
		}
		if (null != kmPDFStampView) {
			kmPDFStampView.layout(left, top, right, bottom);
		}
		if (null != kmPDFNoteAnnotView) {
			kmPDFNoteAnnotView.layout(left, top, right, bottom);
		}

		// TTS功能
		if (null != kmttsTextView) {
			kmttsTextView.layout(0, 0, w, h);
		}

		if ((null != mPDFTextFieldWidget) && (null != widgetArea)) {
			// 重新計算 mPDFTextFieldWidget 的位置大小
			// Rect 位於 PDF 文件的座標位置，需乘上目前縮放倍數
			float scale = mSourceScale * getWidth() /mSize.x;
			mPDFTextFieldWidget.layout(((int) (widgetArea.left * scale)),
					(int) (widgetArea.top * scale),
					(int) (widgetArea.right * scale),
					(int) (widgetArea.bottom * scale));


		}

		if ((null != viewBookmark)) {
			// Sized against an 800-pixel-wide reference in integer maths. Example: w 1080 gives
			// left 975, right 1040, bottom 75.
			viewBookmark.layout(w - 78 * w / 800, 0, w - 30 * w / 800, 56 * w / 800);
			//以800為標準做比例換算

			if ((null != kmpdfFactory) && (null != kmpdfFactory.documentInfo) && kmpdfFactory.documentInfo.isBookmark(mPageNumber)) {
				viewBookmark.setVisibility(View.VISIBLE);
				//永遠顯示在最上，保護其他view在下（ex：同頁有signView）
				viewBookmark.bringToFront();
			} else {
				viewBookmark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Entire 更新，manual refresh
	 *
	 * @param update 要更新的資料。
	 */
	public void updateHq(boolean update) {
		// Renders a sharp patch for the part of the zoomed page that is on screen; viewArea is
		// this view's rectangle in the parent.
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		// Zoom is detected when both width and height differ from mSize; otherwise the patch is
		// cleared in the else branch.
		if (viewArea.width() != mSize.x && viewArea.height() != mSize.y) {
			// 重點目的在於產生高畫質的圖片，因此圖片放大縮小後挑相對應位置更新
			float n = (float) viewArea.width() / (float) mParentSize.x;
			// n is the zoom relative to base width. Example: width 2160, parent 1080 gives n 2 and
			// a patch page size of realSize × 2.
			Point patchViewSize = new Point((int) (realSize.x * n),
					(int) (realSize.y * n));
			// Starts as the visible screen; intersect shrinks it to the overlap with this view and
			// leaves it unchanged when it returns false.
			Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);

			if (!patchArea.intersect(viewArea)) {
				// Viewpatch outside area
				return;
			}

			// Moves the area into rendered-page pixels. Example: view left -500, crop left 60, n
			// 2: the x offset is 120 + 500 = 620.
			patchArea.offset((int) (cropPageSize.left * n) - viewArea.left,
					(int) (cropPageSize.top * n) - viewArea.top);

			// Where the patch sits inside this view: the top-left is -viewArea clamped at 0.
			// Example: view at (-500,-300) with a 1080×1920 parent gives (500,300,1580,2220).
			mPatchLayoutArea = new Rect(
					-viewArea.left < 0 ? 0 : -viewArea.left,
					-viewArea.top < 0 ? 0 : -viewArea.top,
					-viewArea.left + mParentSize.x,
					-viewArea.top + mParentSize.y);

			// Compared with the area and size stored by the last finished patch render.
			boolean area_unchanged =
					patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize);

			// Same area with no update request: the current patch is still valid and nothing is
			// rendered.
			if (area_unchanged && !update)
				return;

			// Set before scheduling so update's entire-page callback skips executeAfterInvalidate;
			// the patch callback runs it instead.
			isUpdataHQ = true;

			// A full render is needed unless this is an update of the same area, which uses
			// getUpdatePageTask.
			boolean completeRedraw = !(area_unchanged && update);

			// Stop the drawing of previous patch if still going
			if (mDrawPatch != null) {
				mDrawPatch.cancel();
				mDrawPatch = null;
			}

			CancellableTaskDefinition<Void, Void> task;

			if (completeRedraw) {
				task =
						getDrawPageTask(
								mPatchBm,
								patchViewSize.x,
								patchViewSize.y,
								patchArea.left,
								patchArea.top,
								patchArea.width(),
								patchArea.height());
			} else {
				task =
						getUpdatePageTask(
								mPatchBm,
								patchViewSize.x,
								patchViewSize.y,
								patchArea.left,
								patchArea.top,
								patchArea.width(),
								patchArea.height());
			}

			mDrawPatch = new CancellableAsyncTask<Void, Void>(task) {

				public void onPostExecute(Void result) {
					// Stored only after the render finishes, so a cancelled render never marks its
					// area as current.
					mPatchViewSize = patchViewSize;
					mPatchArea = patchArea;
					if (mPatch != null && mPatchBm != null && mPatchBm.isNotRecycled()) {
						mPatch.setImageBitmap(mPatchBm.getBitmap());
						mPatch.invalidate();
						if (mPatchLayoutArea != null) {
							mPatch.layout(mPatchLayoutArea.left, mPatchLayoutArea.top,
									mPatchLayoutArea.right, mPatchLayoutArea.bottom);
						}
					}

					// Runs after each finished patch, whatever the removeAnnotView flag;
					// executeAfterInvalidate checks that flag itself.
					executeAfterInvalidate();
				}
			};
			// 繪圖更新 task 由更新項目決定不同的繪圖方式。
			mDrawPatch.execute();

		} else {
			// At base zoom the patch is cleared, so only the entire-page bitmap shows.
			if (mPatch != null) {
				mPatch.setImageBitmap(null);
				mPatch.invalidate();
			}
		}
	}

	/**
	 * 圖片更新。
	 */
	public void update() {
		// Redraws the current page after its content changes: both renders are cancelled and
		// restarted.
		if (mDrawEntire != null) {
			mDrawEntire.cancel();
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel();
			mDrawPatch = null;
		}
		// A finished load is dropped, so setPage loads the text again; a load still running is
		// left to finish, as the same page's text is still wanted.
		if (mGetSelectText != null && mGetSelectText.getStatus() == AsyncTask.Status.FINISHED) {
			mGetSelectText = null;
		}

		// An update task is used for the entire page too, with the same size and crop arguments as
		// setPage.
		CancellableTaskDefinition<Void, Void> task = getUpdatePageTask(mEntireBm,
				realSize.x,
				realSize.y,
				cropPageSize.left,
				cropPageSize.top,
				cropPageSize.width(),
				cropPageSize.height());

		mDrawEntire = new CancellableAsyncTask<Void, Void>(task) {
			public void onPostExecute(Void result) {

				if (mEntire != null && mEntireBm != null && mEntireBm.isNotRecycled()) {
					mEntire.setImageBitmap(mEntireBm.getBitmap());
					mEntire.invalidate();
				}


				//如果沒有執行 Hq 則需要在執行一次
				if (!isUpdataHQ) {
					// Runs only when no patch render took over the job; updateHq sets isUpdataHQ
					// when it schedules one.
					executeAfterInvalidate();
				}
			}
		};
		// Cleared before updateHq so the flag ends true only if a patch is really scheduled.
		isUpdataHQ = false;
		mDrawEntire.execute();

		updateHq(true);
	}

	/**
	 * 移除更新 Hd 的繪圖資源。
	 */
	public void removeHq() {
		// Stop the drawing of the patch if still going
		if (mDrawPatch != null) {
			// Cancels and clears the patch so only the entire-page bitmap remains until the next
			// updateHq.
			mDrawPatch.cancel();
			mDrawPatch = null;
		}

		// And get rid of it
		mPatchViewSize = null;
		mPatchLayoutArea = null;
		mPatchArea = null;
		if (mPatch != null) {
			mPatch.setImageBitmap(null);
			mPatch.invalidate();
		}
	}

	public int getPage() {
		return mPageNumber; //Page which this PageView represents
	}

	public boolean isOpaque() {
		// Tells the framework this view covers all its pixels, so views behind it need not be
		// drawn.
		return true;
	}

	/**
	 * 關閉放大鏡功能
	 */
	public void closeMagnifier() {
		// Detaches the magnifier and recycles the last crop it showed; selectTouchMove creates a
		// new crop on the next move.
		if (mSelectMagnifier != null) {
			removeView(mSelectMagnifier);
		}

		if (scalemap != null) {
			scalemap.recycle();
		}
	}

	private void openBubbleMenu(int menuType, RectF selectViewRect) {

		// Without annotation config no menu can be built.
		if ((null == kmpdfFactory) || (null == kmpdfFactory.annotConfig)) {
			return;
		}

		if (menuType == OPEN_SELECT_MENU_TYPE_EDIT) {
			// When the outside handler returns true the built-in menu is skipped; otherwise a menu
			// is built from a positive resource id.
			if (!useOutsideContextMenu(true, KMPDFContextMenuCallback.ContextMenuType.SelectText, mSelectView)) {
				if (kmpdfFactory.annotConfig.markupKMPDFMenuItem != null &&
						kmpdfFactory.annotConfig.markupKMPDFMenuItem.menu_resId > 0) {

					if (null == markupContextMenu) {
						// Built once and cached, so later calls only show it again anchored to the
						// selection view.
						markupContextMenu = new PopupMenuView(mContext, kmpdfFactory.annotConfig.markupKMPDFMenuItem.menu_resId, new MenuBuilder(mContext));

						markupContextMenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {

							public boolean onOptionMenuClick(int position, OptionMenu menu) {
								// A position past the callback list returns false; otherwise that
								// callback runs with a null argument and the NULL type.
								if (kmpdfFactory.annotConfig.markupKMPDFMenuItem.menuCallbacks.size() <= position) {
									return false;
								}

								/******選取都會傳送 type 進去*******/
								return kmpdfFactory.annotConfig.markupKMPDFMenuItem.menuCallbacks.get(position).excute(null, KMPDFMenuItem.AnnotType.NULL);
							}
						});
						markupContextMenu.setOrientation(LinearLayout.HORIZONTAL);
					}

					if (mSelectView != null) {
						markupContextMenu.show(mSelectView);
					}

				}
			}

		} else if (menuType == OPEN_SELECT_MENU_TYPE_DELETE) {
			// An ink annotation gets its own menu, anything else gets the delete-markup menu.
			if (selectMarkupType == Annotation.Type.INK) {
				if (!useOutsideContextMenu(true, KMPDFContextMenuCallback.ContextMenuType.INK, mSelectView)) {
					if (null == inkContextMenu) {
						if (kmpdfFactory.annotConfig.inkKMPDFMenuItem != null &&
								kmpdfFactory.annotConfig.inkKMPDFMenuItem.menu_resId > 0) {
							inkContextMenu = new PopupMenuView(mContext, kmpdfFactory.annotConfig.inkKMPDFMenuItem.menu_resId, new MenuBuilder(mContext));
							inkContextMenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {

								public boolean onOptionMenuClick(int position, OptionMenu menu) {
									if (kmpdfFactory.annotConfig.inkKMPDFMenuItem.menuCallbacks.size() <= position) {
										return false;
									}

									/******筆劃都會傳送 type 進去*******/
									return kmpdfFactory.annotConfig.inkKMPDFMenuItem.menuCallbacks.get(position).excute(null, KMPDFMenuItem.AnnotType.INK);
								}
							});
							inkContextMenu.setOrientation(LinearLayout.HORIZONTAL);

						} else {
							return;
						}

					}
					if (mSelectView != null) {
						inkContextMenu.show(mSelectView);
					}
				}
			} else {
				if (!useOutsideContextMenu(true, KMPDFContextMenuCallback.ContextMenuType.Markup, mSelectView)) {
					if (null == deleteMarkupContextMenu) {
						if (kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem != null &&
								kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem.menu_resId > 0) {
							deleteMarkupContextMenu = new PopupMenuView(mContext, kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem.menu_resId, new MenuBuilder(mContext));
							deleteMarkupContextMenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {

								public boolean onOptionMenuClick(int position, OptionMenu menu) {

									if (kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem.menuCallbacks.size() <= position) {
										return false;
									}

									/******選取都會傳送 type 進去*******/
									KMPDFMenuItem.AnnotType annotType = KMPDFMenuItem.AnnotType.NULL;
									// selectMarkupType is read at click time, so the cached menu
									// reports the annotation picked most recently, not the one it
									// was built for.
									switch (selectMarkupType) {
										case HIGHLIGHT:
											annotType = KMPDFMenuItem.AnnotType.HIGH_LIGHT;
											break;
										case UNDERLINE:
											annotType = KMPDFMenuItem.AnnotType.UNDER_LINE;
											break;
										case STRIKEOUT:
											annotType = KMPDFMenuItem.AnnotType.STRIKE_OUT;
											break;
										default:
											annotType = KMPDFMenuItem.AnnotType.NULL;
											break;
									}

									return kmpdfFactory.annotConfig.deleteMarkupKMPDFMenuItem.menuCallbacks.get(position).excute(null, annotType);
								}
							});
							deleteMarkupContextMenu.setOrientation(LinearLayout.HORIZONTAL);

						} else {
							return;
						}

					}
					if (mSelectView != null) {
						deleteMarkupContextMenu.show(mSelectView);
					}
				}
			}
		}
	}


	public void getSelectPoints(int action) {
		// Only lines with words, whose first word has characters, add four points: bottom-left of
		// the first character, then bottom-right, top-right of the last, and top-left of the
		// first.
		if (action == SELECT_TEXT_AN_EDIT) {
			for (ShowLine l : mSelectView.mSelectLines) {
				if (l.characterArr != null && l.characterArr.size() > 0
						&& l.characterArr.get(0) != null && l.characterArr.get(0).WordData.size() > 0) {
					ShowWord firstword = l.characterArr.get(0);
					ShowWord lastword = l.characterArr.get(l.characterArr.size() - 1);
					ShowChar firstchar = firstword.WordData.get(0);
					ShowChar lastchar = lastword.WordData.get(lastword.WordData.size() - 1);
					quadPoints_selectText.add(new PointF(firstchar.BottomLeftPosition.x, firstchar.BottomLeftPosition.y));
					quadPoints_selectText.add(new PointF(lastchar.BottomRightPosition.x, lastchar.BottomRightPosition.y));
					quadPoints_selectText.add(new PointF(lastchar.TopRightPosition.x, lastchar.TopRightPosition.y));
					quadPoints_selectText.add(new PointF(firstchar.TopLeftPosition.x, firstchar.TopLeftPosition.y));
				}
			}

		} else {
			//action = SELECT_TEXT_AN_COPY 和 SELECT_TEXT_AN_DELETE
			select_textString = new StringBuilder();
			// Copy and delete take the selected text instead of points.
			select_textString.append(getSelectedText());
		}
		// As defined here, setSelectTextAnnotations clears both the points and the text, so an
		// override using them has to read them before calling this version.
		setSelectTextAnnotations(action);
	}

	public String getSelectedText() {
		// Lines with several words join each non-empty word plus a space; a one-word line uses its
		// line data; every line ends with a newline. Example: "Hello" and "world" give "Hello
		// world \n".
		StringBuilder sb = new StringBuilder();
		StringBuilder sent = null;

		for (ShowLine l : mSelectView.mSelectLines) {
			sent = new StringBuilder();
			if (l.characterArr == null || l.characterArr.size() <= 0) {
				continue;
			}
			if (l.characterArr.size() > 1) {
				for (ShowWord w : l.characterArr) {
					if (w.WordData.size() > 0) {
						sent.append(w.getWordData());
						sent.append(' ');
					}
				}
			} else {
				sent.append(l.getLineData());
			}


			sb.append(sent).append('\n');
		}
		return sb.toString();
	}

	//選取文字註解
	protected void setSelectTextAnnotations(int action) {
		// Ends selection: clears the selected lines, detaches the view and puts both the selection
		// view and the reader back into their normal modes.
		if (this.mSelectView != null) {
			this.mSelectView.invalidate();
			this.mSelectView.mSelectLines.clear();
			removeView(this.mSelectView);

			TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
		}

		if (quadPoints_selectText != null) {
			quadPoints_selectText.clear();
		}
		if (select_textString != null) {
			select_textString = null;
		}

		KMPDFReaderView.mTextMode = KMPDFReaderView.TextMode.TextViewing;
		/****關閉 MENU  Bubble ****/
		closeBubbleMenu();
		closeMagnifier();
	}


	/**
	 * 取消顯示選取文字列的選單。
	 *
	 */
	public void closeBubbleMenu() {
		// Built-in menus are dismissed only when neither outside handler takes the request; the
		// long-press dot and its menu close in every case.
		if (!useOutsideContextMenu(false, KMPDFContextMenuCallback.ContextMenuType.Markup, mSelectView) &&
				!useOutsideContextMenu(false, KMPDFContextMenuCallback.ContextMenuType.SelectText, mSelectView)) {
			if (null != markupContextMenu) {
				markupContextMenu.dismiss();
			}
			if (null != deleteMarkupContextMenu) {
				deleteMarkupContextMenu.dismiss();
			}
			if (null != inkContextMenu) {
				inkContextMenu.dismiss();
			}
		}

		closeLongClickBlank();
	}

	/**
	 * 原本為長按執行後關閉選單功能，
	 * 長按會執行的多項動作，所以再分類出另一功能。
	 */
	public void closeLongClickBlank() {
		// Dismisses the long-press menu and detaches the dot shown by selectViewText.
		if (null != longClickBlankContextMenu) {
			longClickBlankContextMenu.dismiss();
		}

		if (null != mSmallAndBlankView) {
			removeView(mSmallAndBlankView);
		}
	}


	//選取文字註解 view
	public void setSelectBox(RectF rect) {
		// A non-null rect shows the selection view above the others with the current scale; null
		// hides it.
		if (mSelectView != null) {
			if (rect != null) {
				//檢查view是否已經存在
				if (!containsChildView(mSelectView)) {
					addOrRemoveView(true, mSelectView);
					mSelectView.bringToFront();
				}
				mSelectView.pageView_scale = getPageViewScale();
				mSelectView.mSelectTextBox = rect;
				mSelectView.invalidate();

			} else {
				//rect null 就刪除
				mSelectView.mSelectTextBox = null;
				// Clearing the box also resets MARKUP_MODIFY or INK_MODIFY to NULL, so no edit bar
				// stays up without a selection.
				removeView(mSelectView);
				// 避免介面上同時有標注介面的指示條
				// 選取到非標注區域時須告知在非標記模式下。
				if ((null != kmpdfFactory)
						&& (null != kmpdfFactory.kmpdfAnnotEditMode)
						&& ((kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.MARKUP_MODIFY)
						|| (kmpdfFactory.kmpdfAnnotEditMode.getPDFAnnotEditMode() == KMPDFAnnotEditMode.Mode.INK_MODIFY))
						) {
					kmpdfFactory.kmpdfAnnotEditMode.setPDFAnnotEditMode(KMPDFAnnotEditMode.Mode.NULL);
				}
			}
		}
		if (null != rect) {
			if (null != mSelectView) {
				// Posted so the menu opens after the selection view has been attached and laid
				// out.
				mSelectView.post(new Runnable() {
					@Override
					public void run() {
						openBubbleMenu(OPEN_SELECT_MENU_TYPE_DELETE, rect);
					}
				});
			}
		}
	}

	//長按選取文字註解
	public void selectViewText(float x, float y) {
		// Long press: first tries to begin a text selection, then falls back to the blank-area dot
		// and menu.
		boolean selectText = false;
		float scale = getPageViewScale();
		// Selection needs the lines loaded by setPage; before they arrive the press is treated as
		// a blank-area press.
		if (mLinseData != null && Config.isAllowLongPressToShowSelectText && this.mSelectView != null) {
			mSelectView.pageView_scale = scale;
			mSelectView.mLinseData = mLinseData;
			mSelectView.pageView_paddingTop = getTop();
			mSelectView.pageView_paddingLeft = getLeft();

			KMLogger.d("TextSelectView", "pageview left= " + getLeft() + ", top = " + getTop() + ", scale = " + scale);
			TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
			//檢查view是否已經存在
			if (!containsChildView(mSelectView)) {
				addOrRemoveView(true, mSelectView);
				mSelectView.bringToFront();
			}
			//加到滑鼠所在點選取文字
			selectText = mSelectView.beginSelectText(x, y);
		}

		// Blank-area branch: taken when no text was selected and the long-press menu is allowed.
		if (!selectText && Config.isAllowLongPressToShowContextMenu && null != mSmallAndBlankView) {
			//沒有選取文字與開放長按呈現選單功能
			if ((null != kmpdfFactory) && (null != kmpdfFactory.kmpdfLongPressDocCallback)) {
				// 已觸發長按功能，並點選在文件空白區域。
				kmpdfFactory.kmpdfLongPressDocCallback.onKMLongPressDocBlankArea();
			}
			// View-relative point; the dot is 10 pixels square around it. Example: x 400, left 100
			// gives 295 to 305.
			int docRelX = (int) (x - getLeft());
			int docRelY = (int) (y - getTop());
			mSmallAndBlankView.setLayout(docRelX - 5, docRelY - 5, docRelX + 5, docRelY + 5);
			addOrRemoveView(true, mSmallAndBlankView);
			mSmallAndBlankView.requestLayout();

			/****呼叫 MENU  Bubble ****/
			longClickBlankPoinF.x = docRelX;
			longClickBlankPoinF.y = docRelY;
			// Posted so the anchor view has a layout before the menu opens.
			mSmallAndBlankView.post(new Runnable() {
				@Override
				public void run() {
					openLongClickBlankContextMenu(mSmallAndBlankView);
				}
			});
			KMPDFReaderView.mTextMode = KMPDFReaderView.TextMode.TextViewing;
		} else if (Config.isAllowLongPressToShowSelectText && null != mSelectView) {
			// 選取文字模式以開放功能狀態為主。
			if ((null != kmpdfFactory) && (null != kmpdfFactory.kmpdfLongPressDocCallback)) {
				// 已觸發長按功能，並點選在文件可選取資料區域。
				kmpdfFactory.kmpdfLongPressDocCallback.onKMLongPressDocContentArea();
			}
			// Taken whenever the first branch is not and selection is allowed, which includes a
			// press that selected no text when the blank-area menu is off.
			KMPDFReaderView.mTextMode = KMPDFReaderView.TextMode.TextSelecting;
			/****呼叫 MENU  Bubble ****/
			mSelectView.post(new Runnable() {
				@Override
				public void run() {
					openBubbleMenu(OPEN_SELECT_MENU_TYPE_EDIT, mSelectView.getSelectViewRectF());
				}
			});
		}
	}

	/**
	 * 長按執行動作開啟選單
	 *
	 */
	protected void openLongClickBlankContextMenu(View anchorView) {

	}

	//結束選取文字註解 !
	public void removeViewText() {
		// Ends a selection without touching the text or quad points collected so far.
		TextSelectView.mCurrentMode = TextSelectView.SelectMode.Normal;
		/****關閉 MENU  Bubble ****/
		closeBubbleMenu();
		closeMagnifier();
		if (this.mSelectView != null) {
			this.mSelectView.invalidate();
			removeView(this.mSelectView);
		}
	}


	/*************放大鏡**************/
	private Bitmap scalemap;
	/**
	 * Size reported by the selection view through setScreenSize.
	 */
	private float selectWidth_screen;
	private float selectHeight_screen;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 為了讓放大鏡出現在選字點的合理座標上，使用 X/Y 點來進行最後的合併。
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Only move positions are kept, in this view's coordinates, for the magnifier to
				// centre on; every event is still passed on.
				pageView_ontouchx = event.getX();    //傳入到放大鏡裡
				pageView_ontouchy = event.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				break;
			}
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Refreshes the selection layer positions before each draw.
		getSelectViewScreenLocation();
		super.onDraw(canvas);
	}

	/**
	 * 設定選取文字圖層於畫面上的位置，使相對位置接近真實顯示資訊。
	 */
	private void getSelectViewScreenLocation() {
		// getLocationInWindow fills x then y of this view's top-left in window coordinates.
		int[] location_units = new int[2];
		getLocationInWindow(location_units);
		if (mSelectView != null) {
			mSelectView.setParentLeft(location_units[0]);
			mSelectView.setParentTop(location_units[1]);
		}
		if (mSelectMagnifier != null) {
			mSelectMagnifier.setParentLeft(location_units[0]);
			mSelectMagnifier.setParentTop(location_units[1]);
			mSelectMagnifier.setParentWidth(getWidth());
		}
	}

	/**
	 * Set times by scale
	 * When scale more than 2.5 the times is 1
	 * When scale more than 1.5 and less 2.5 the times is 2
	 * When scale less than 1 the times is 4
	 * OR the times is 3
	 *
	 * @param s scale
	 * @return times
	 */
	private int getMagnificationTimes(float s) {
		// Example: scale 3 gives 1, 2 gives 2, 1.2 gives 3, 0.8 gives 4. Exactly 2.5 gives 2;
		// exactly 1.5 and 1 give 3. The starting value is always overwritten.
		int times = 2;
		if (s > 2.5) {
			times = 1;
		} else if (s > 1.5) {
			times = 2;
		} else if (s < 1f) {
			times = 4;
		} else {
			times = 3;
		}
		return times;
	}

	/**
	 * 此頁面的 mSize 經縮放後可能會變動的大小。
	 *
	 * @return float
	 */
	private float getPageViewScale() {
		// Pixels per page unit at the current zoom. Example: mSourceScale 2, width 2160, mSize.x
		// 1080 gives 4. mSize must be set.
		return mSourceScale * getWidth() / mSize.x;
	}

	/**
	 * 文字註解同步回稟功能項目
	 *
	 * @return FreeTextStruct[]
	 */
	protected FreeTextStruct[] getFreeText() {
		// Returns an array with the same struct objects as the list, empty when there are none.
		if (null == mFreeTextViews) {
			return null;
		}
		FreeTextStruct[] freetext = new FreeTextStruct[mFreeTextViews.size()];
		for (int i = 0; i < mFreeTextViews.size(); i++) {
			freetext[i] = mFreeTextViews.get(i);
		}
		return freetext;
	}

	/**
	 * 進行 PageView 頁面切換與更新。
	 */
	public void update_for_entire() {
		// Like update, but both the entire page and the patch are redrawn from scratch rather than
		// updated.
		if (mDrawEntire != null) {
			mDrawEntire.cancel();
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel();
			mDrawPatch = null;
		}

		// Rendered with the same size and crop arguments as setPage.
		mDrawEntire = new CancellableAsyncTask<Void, Void>(getDrawPageTask(mEntireBm,
				this.realSize.x, this.realSize.y, this.cropPageSize.left, this.cropPageSize.top,
				this.cropPageSize.width(), this.cropPageSize.height())) {
			@Override
			public void onPostExecute(Void result) {
				if (mEntire != null && mEntireBm != null && mEntireBm.isNotRecycled()) {
					mEntire.setImageBitmap(mEntireBm.getBitmap());
					mEntire.invalidate();
				}
				if (!isUpdataHQ) {
					executeAfterInvalidate();
				}
			}
		};
		// Cleared before updateHq_for_entire for the same reason as in update.
		isUpdataHQ = false;
		mDrawEntire.execute();

		updateHq_for_entire();

	}

	/**
	 * update entire view. Notice：this update is without cropping。
	 */
	public void updateHq_for_entire() {
		// Patch render that ignores the crop offset and has no unchanged-area check, so every call
		// renders again.
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());

		if (null == this.mSize) {
			return;
		}

		// As in updateHq, both dimensions must differ from mSize to count as zoomed.
		if ((viewArea.width() != mSize.x) && (viewArea.height() != mSize.y)) {
			//RealSize是原始PDF大小，用了會無法顯示清楚
			Point patchViewSize = new Point(viewArea.width(), viewArea.height());
			// The patch is rendered at the view size itself rather than at a multiple of realSize.
			Rect patchArea = new Rect(0, 0, this.mParentSize.x, this.mParentSize.y);

			// 需要最後繪圖的 patchArea 與 viewArea 有相交，如果沒有的話表示繪圖結果會顯示在畫面外面看不到的位置。
			if (!patchArea.intersect(viewArea)) {
				// Viewpatch outside area
				return;
			}

			isUpdataHQ = true;
			// Converts the visible overlap into this view's coordinates. Example: view at
			// (-500,-300,1660,2580) with a 1080×1920 parent gives (500,300,1580,2220).
			patchArea.offset(-viewArea.left, -viewArea.top);

			// Stop the drawing of previous patch if still going
			if (mDrawPatch != null) {
				mDrawPatch.cancel();
				mDrawPatch = null;
			}

			CancellableTaskDefinition<Void, Void> task;

			// A full render every time, since this path always redraws.
			task = getDrawPageTask(mPatchBm,
					patchViewSize.x,
					patchViewSize.y,
					patchArea.left,
					patchArea.top,
					patchArea.width(),
					patchArea.height());

			mDrawPatch = new CancellableAsyncTask<Void, Void>(task) {

				public void onPostExecute(Void result) {
					// Unlike updateHq, the layout area is taken from patchArea here and set only
					// once the render finishes.
					mPatchViewSize = patchViewSize;
					mPatchArea = patchArea;
					// The patch covers patchArea of this view, so it is laid out there.
					mPatchLayoutArea = patchArea;
					if (mPatch != null && mPatchBm != null && mPatchBm.isNotRecycled()) {
						mPatch.setImageBitmap(mPatchBm.getBitmap());
						mPatch.invalidate();
						if (mPatchLayoutArea != null) {
							mPatch.layout(mPatchLayoutArea.left, mPatchLayoutArea.top,
									mPatchLayoutArea.right, mPatchLayoutArea.bottom);
						}
					}

					executeAfterInvalidate();
				}
			};

			mDrawPatch.execute();

		} else {
			if (mPatch != null) {
				mPatch.setImageBitmap(null);
				mPatch.invalidate();
			}
		}
	}

	/**
	 * 關閉所有註釋功能清單。
	 */
	public void dismissAllContextMenu() {
		// One outside call with type All decides for all nine menus at once.
		if (!useOutsideContextMenu(false, KMPDFContextMenuCallback.ContextMenuType.All, null)) {
			if (null != stampContextMenu) {
				stampContextMenu.dismiss();
			}
			if (null != shapeAnnotContextMenu) {
				shapeAnnotContextMenu.dismiss();
			}
			if (null != linkContextMenu) {
				linkContextMenu.dismiss();
			}
			if (null != freeTextContextMenu) {
				freeTextContextMenu.dismiss();
			}
			if (null != signContextMenu) {
				signContextMenu.dismiss();
			}
			if (null != markupContextMenu) {
				markupContextMenu.dismiss();
			}
			if (null != deleteMarkupContextMenu) {
				deleteMarkupContextMenu.dismiss();
			}
			if (null != inkContextMenu) {
				inkContextMenu.dismiss();
			}
			if (null != noteAnnotMenu) {
				noteAnnotMenu.dismiss();
			}
		}
	}

	/**
	 * 是否使用者外部功能，使用原則定義於 KMPDFKit 裡。
	 *
	 * @param enable    當外部選單觸發啟動時 enable 會回傳 true。
	 *                  當 enable 為 false 表示即使外部有對應功能，依然使用 KMPDFKit 提供的內建功能。
	 * @param menuType  啟動外部選單功能觸發動作。
	 * @param anchorView 如果在 openMenu 功能時，叫用選單時會自動返回的 view 實體。
	 * @return boolean
	 */
	public abstract boolean useOutsideContextMenu(boolean enable, KMPDFContextMenuCallback.ContextMenuType menuType, View anchorView);

	/**
	 * Shared reader services; null checks guard most uses, though some menu code reads annotConfig
	 * after a single check.
	 */
	protected KMPDFFactory kmpdfFactory;
	public PopupMenuView signContextMenu;
	public PopupMenuView stampContextMenu;
	public PopupMenuView shapeAnnotContextMenu;
	public PopupMenuView linkContextMenu;
	public PopupMenuView freeTextContextMenu;
	public PopupMenuView longClickBlankContextMenu;    //長按空白時顯示的選單
	public PopupMenuView noteAnnotMenu;
	public PopupMenuView markupContextMenu;

	public PopupMenuView deleteMarkupContextMenu;

	public PopupMenuView inkContextMenu;

	/**
	 * Read and cleared by executeAfterInvalidate after the next render.
	 */
	public boolean removeAnnotView = false; //只有修該檔案時才會被改變，使頁面移動後在收回來可以讓blank removeannotview==true

	public int mSelectedWidgetAnnotationIndex = -1;
	/**
	 * Index into mLinks the overlay leaves unpainted; -1 means none.
	 */
	public int mSelectedLinkIndex = -1;

	//簽名動作記錄物件
	protected KMPDFSignatureAnnotView pdfSignView;
	//線型動作物件
	public MoveableView squareOrCircleView;
	public KMPDFLineAnnotView lineOrArrowView;
	//連結物件
	protected KMPDFLinkAnnotationView kmPDFLinkAnnotationView;
	protected KMPDFLinkAnnotMoveableView kmPDFLinkAnnotMoveableView;
	//文字註釋物件
	public KMPDFFreeTextEditView freeTextView;
	public KMPDFFreeTextEditView movedFreeText;
	/**
	 * Default text size for new free-text boxes, converted from dp to pixels once.
	 */
	protected float freeTextSize = KMScreenUtil.dp2px(17.3f);
	protected ArrayList<FreeTextStruct> mFreeTextViews = new ArrayList<FreeTextStruct>();


	//圖章物件
	protected KMPDFStampView kmPDFStampView;

	//便利貼標註物件
	public KMPDFNoteAnnotView kmPDFNoteAnnotView;

	// TTS功能
	protected KMTTSTextView kmttsTextView;

	/**
	 * True while a patch render owns the call to executeAfterInvalidate.
	 */
	private boolean isUpdataHQ = false;


	// FormsKit
	// 進行 PDF 文件中是否有含有 Widget 類型的區塊
	protected PDFTextFieldWidget mPDFTextFieldWidget;
	protected RectF widgetArea;//widget Area for change keyboard view size

	/**
	 * Point of the last long press on blank space, in view pixels.
	 */
	protected PointF longClickBlankPoinF = new PointF();

	/**
	 * 預設單元是否有標註書籤
	 */
	private View viewBookmark;

	/**
	 * Built on first use by getDrawMarkupPaint.
	 */
	private Paint copyTextPaint;        //用點擊選取文字時使用

	/**
	 * Kind of annotation picked last; decides which delete menu opens and which type its callbacks
	 * get.
	 */
	protected Annotation.Type selectMarkupType;

	/***************TTS使用**********************/
	protected ArrayList<String> perLineContents;
	protected ArrayList<String> perSentenceContents;
	protected ArrayList<ArrayList<String>> perParagraphContents;
	protected ArrayList<ArrayList<TextChar>> perSentenceRects;
	/**
	 * Next sentence getNextSentenceContent returns; it wraps to 0.
	 */
	public int perSentenceIndex = 0;
	/**
	 * One past the paragraph returned last, so the current paragraph is perParagraphIndex - 1.
	 */
	protected int perParagraphIndex = 0;    // perParagraphContents.get(perParagraphIndex)
	protected int preLineIndex = 0;

	/**
	 * 取得 Page 每行資訊。
	 *
	 * @return ArrayList&lt;String&gt;
	 */
	public ArrayList<String> getPerLineContent() {
		// Without a document core there is nothing to read.
		if ((kmpdfFactory == null) || (kmpdfFactory.core == null)) {
			return null;
		}

		// Lines are loaded once and cached; an empty cache counts as not loaded, and an empty
		// result returns null.
		if ((null == perLineContents) || (perLineContents.size() == 0)) {
			// 從文件內容取得資料，以行為單位
			perLineContents = kmpdfFactory.core.getPerLineContent(mPageNumber);

			if ((null == perLineContents) || (perLineContents.size() == 0)) {
				return null;
			}

		}

		return perLineContents;
	}

	/**
	 * 取得 Page 每段落資訊。
	 *
	 * @return ArrayList&lt;ArrayList&lt;String&gt;&gt;
	 */
	public ArrayList<ArrayList<String>> getPerParagraphContent() {
		if ((kmpdfFactory == null) || (kmpdfFactory.core == null)) {
			return null;
		}

		// Same cache rule as lines: loaded once per page, with empty treated as not loaded.
		if ((null == perParagraphContents) || (perParagraphContents.size() == 0)) {
			perParagraphContents = kmpdfFactory.core.getPerParagraphContent(mPageNumber);

			if ((null == perParagraphContents) || (perParagraphContents.size() == 0)) {
				return null;
			}
		}

		return perParagraphContents;
	}

	/**
	 * 取得 Page 下一個段落資訊。
	 *
	 * @return ArrayList&lt;String&gt;
	 */
	public ArrayList<String> getNextParagraphContent() {
		ArrayList<String> contents;

		// Loads paragraphs on first use; no paragraphs returns null.
		if ((null == perParagraphContents) || perParagraphContents.isEmpty()) {
			getPerParagraphContent();

			if ((null == perParagraphContents) || perParagraphContents.isEmpty()) {
				return null;
			}
		}

		// Cycles through paragraphs. Example with three: calls return 0, 1, 2, then 0 again.
		if (perParagraphIndex < perParagraphContents.size()) {
			contents = perParagraphContents.get(perParagraphIndex);
			perParagraphIndex++;
		} else {
			perParagraphIndex = 0;
			contents = perParagraphContents.get(perParagraphIndex);
			perParagraphIndex++;
		}

		return contents;
	}

	/**
	 * 取得 Page 每個句子資訊。
	 *
	 * @return ArrayList&lt;String&gt;
	 */
	public ArrayList<String> getPerSentenceContent() {
		if ((kmpdfFactory == null) || (kmpdfFactory.core == null)) {
			return null;
		}

		if ((null == perSentenceContents) || (perSentenceContents.size() == 0)) {
			perSentenceContents = kmpdfFactory.core.getPerSentence(mPageNumber);

			if ((null == perSentenceContents) || (perSentenceContents.size() == 0)) {
				return null;
			}
		}

		return perSentenceContents;
	}

	/**
	 * 取得下一個句子資訊
	 *
	 * @return String
	 */
	public String getNextSentenceContent() {
		String content;

		if ((null == perSentenceContents) || perSentenceContents.isEmpty()) {
			getPerSentenceContent();

			if ((null == perSentenceContents) || perSentenceContents.isEmpty()) {
				return null;
			}
		}

		// Same cycling as paragraphs. Example with two sentences: 0, 1, 0.
		if (perSentenceIndex < perSentenceContents.size()) {
			content = perSentenceContents.get(perSentenceIndex);
			perSentenceIndex++;
		} else {
			perSentenceIndex = 0;
			content = perSentenceContents.get(perSentenceIndex);
			perSentenceIndex++;
		}
		return content;
	}

	/**
	 * 對於目前顯示上，有找尋到段落資訊做標記位置。
	 *
	 * @param index
	 */
	public boolean highlightTTSText_PerParagraph(int index) {
		// Converts a sentence index within the current paragraph into a page-wide index.
		int ptr = 0;

		if (null == perParagraphContents) {
			getPerParagraphContent();

			if (null == perParagraphContents) {
				return false;
			}
		}

		// Adds the sizes of the paragraphs before the current one. Example: sizes [3,2,4] and
		// perParagraphIndex 2 give ptr 3, so index 1 becomes 4.
		for (int i = 0; i < (perParagraphIndex - 1); i++) {
			ptr += perParagraphContents.get(i).size();
		}

		// The sum is passed on without a range check.
		ptr += index;
		highlightTTSText(ptr);

		return true;
	}

	public boolean highlightTTSText(int index) {
		// Sentence rectangles are loaded once per page; none available returns false.
		if ((null == perSentenceRects) || (perSentenceRects.size() <= 0)) {
			if ((null != kmpdfFactory) && (null != kmpdfFactory.core)) {
				perSentenceRects = kmpdfFactory.core.getPerSentenceRect(mPageNumber);
			}

			if ((null == perSentenceRects) || (perSentenceRects.size() <= 0)) {
				return false;
			}
		}

		// Page units to view pixels at the current zoom.
		float scale = mSourceScale * getWidth() / mSize.x;
		// index must lie inside perSentenceRects, since ArrayList.get throws otherwise.
		ArrayList<TextChar> sentenceTextChars = perSentenceRects.get(index);
		RectF rectF;
		ArrayList<RectF> sentenceRectFs = new ArrayList<RectF>();

		for (TextChar textChar : sentenceTextChars) {
			rectF = new RectF(
					textChar.left * scale,
					textChar.top * scale,
					textChar.right * scale,
					textChar.bottom * scale);
			sentenceRectFs.add(rectF);
		}

		// The read-aloud layer is created once and covers the whole view; onLayout sizes it to
		// (0,0,w,h).
		if (null == kmttsTextView) {
			kmttsTextView = new KMTTSTextView(mContext);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			this.addView(kmttsTextView, lp);
		}

		// Made visible each time, since setTTSTextViewVisibility may have hidden it.
		setTTSTextViewVisibility(View.VISIBLE);
		kmttsTextView.setRects(sentenceRectFs);
		kmttsTextView.invalidate();

		return true;
	}

	public void setTTSTextViewVisibility(int visibility) {
		if (null != kmttsTextView) {
			kmttsTextView.setVisibility(visibility);
		}
	}

}
