/*
 * Click result carrying an int state and the changed flag, routed to the visitor's visitSignature.
 */
package com.briribex.kmpdfkit.pdfcommon;

class PassClickResultSignature extends PassClickResult {
	public final int state;

	public PassClickResultSignature(boolean _changed, int _state) {
		super(_changed);
		state = _state;
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitSignature(this);
	}
}
