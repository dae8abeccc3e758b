/*
 * Task contract: run background work with varargs parameters, cancel it, and clean up afterwards.
 */
package com.briribex.kmpdfkit.pdfcommon;

public interface CancellableTaskDefinition<Params, Result> {
	Result doInBackground(Params... params);
	void doCancel();
	void doCleanup();
}
