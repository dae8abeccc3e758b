package com.briribex.kmpdfkit.pdfcommon;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.briribex.kmpdfkit.manager.KMPDFFactory;

/**
 * Searches the document page by page in the background and reports the first page with hits to
 * onTextFound on the UI thread.
 */
public abstract class SearchTask {
	private final KMPDFFactory mKmpdfFactory;
	private AsyncTask<Void, Void, SearchTaskResult> mSearchTask;

	public SearchTask(Context context, KMPDFFactory kmpdfFactory) {
		mKmpdfFactory = kmpdfFactory;
	}

	protected abstract void onTextFound(SearchTaskResult result);

	public void stop() {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}

	/**
	 * Stops any running search and starts a new one. It begins at displayPage when searchPage is
	 * -1, else on the page after searchPage in the direction (negative backwards, else forwards),
	 * and ends at the first page with a hit or the document's end. Nothing is reported when no page
	 * has one.
	 */
	public void go(final String text, int direction, int displayPage, int searchPage) {
		final KMPDFCore core = mKmpdfFactory.core;
		if (core == null)
			return;
		stop();
		final int step = direction < 0 ? -1 : 1;
		final int startPage = searchPage == -1 ? displayPage : searchPage + step;
		mSearchTask = new AsyncTask<Void, Void, SearchTaskResult>() {
			@Override
			protected SearchTaskResult doInBackground(Void... params) {
				int count = core.onCountPageSynchronized(false);
				for (int page = startPage; page >= 0 && page < count && !isCancelled(); page += step) {
					RectF[] boxes = core.searchPage(page, text);
					if (boxes != null && boxes.length > 0)
						return new SearchTaskResult(text, page, boxes);
				}
				return null;
			}

			@Override
			protected void onPostExecute(SearchTaskResult result) {
				if (result != null)
					onTextFound(result);
			}
		};
		mSearchTask.execute();
	}
}
