package com.briribex.kmpdfkit.pdfcommon;

import android.os.AsyncTask;

/**
 * Runs a CancellableTaskDefinition in the background. onPreExecute and onPostExecute run on the UI
 * thread; the definition's cleanup runs once the background work has ended, whether it finished or
 * was cancelled.
 */
public class CancellableAsyncTask<Params, Result> {
	private final AsyncTask<Params, Void, Result> asyncTask;
	private final CancellableTaskDefinition<Params, Result> ourTask;

	public CancellableAsyncTask(final CancellableTaskDefinition<Params, Result> task) {
		ourTask = task;
		asyncTask = new AsyncTask<Params, Void, Result>() {
			@Override
			protected Result doInBackground(Params... params) {
				return task.doInBackground(params);
			}

			@Override
			protected void onPreExecute() {
				CancellableAsyncTask.this.onPreExecute();
			}

			@Override
			protected void onPostExecute(Result result) {
				CancellableAsyncTask.this.onPostExecute(result);
				task.doCleanup();
			}

			@Override
			protected void onCancelled(Result result) {
				task.doCleanup();
			}
		};
	}

	public void onPreExecute() {
	}

	public void onPostExecute(Result result) {
	}

	/**
	 * Aborts the running work. onPostExecute is then not called.
	 */
	public void cancel() {
		ourTask.doCancel();
		asyncTask.cancel(true);
	}

	public void execute(Params... params) {
		asyncTask.execute(params);
	}
}
