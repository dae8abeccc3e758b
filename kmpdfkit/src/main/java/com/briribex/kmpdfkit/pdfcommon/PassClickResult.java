/*
 * Click result holding a changed flag, and its base acceptVisitor does nothing.
 */
package com.briribex.kmpdfkit.pdfcommon;

class PassClickResult {
	public final boolean changed;

	public PassClickResult(boolean _changed) {
		changed = _changed;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
	}
}
