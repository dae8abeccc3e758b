/*
 * Binds a task to a Cookie made from the given core: cancel calls abort on it, cleanup destroys
 * and drops it, and the final doInBackground passes it on. With a null core, cancel and cleanup do
 * nothing and subclasses get a null cookie.
 */
package com.briribex.kmpdfkit.pdfcommon;

public abstract class KMPDFCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {
	private KMPDFCore.Cookie cookie;

	public KMPDFCancellableTaskDefinition(KMPDFCore core) {
		if (core != null) {
			cookie = core.new Cookie();
		}
	}

	@Override
	public void doCancel() {
		if (cookie == null)
			return;
		cookie.abort();
	}

	@Override
	public void doCleanup() {
		if (cookie == null)
			return;
		cookie.destroy();
		cookie = null;
	}
	
	@Override
	public final Result doInBackground(Params... params) {
		return doInBackground(cookie, params);
	}
	
	public abstract Result doInBackground(KMPDFCore.Cookie cookie, Params... params);

}
