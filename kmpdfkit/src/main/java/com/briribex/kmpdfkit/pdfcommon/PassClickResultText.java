/*
 * Click result carrying a string and the changed flag, routed to the visitor's visitText.
 */
package com.briribex.kmpdfkit.pdfcommon;

class PassClickResultText extends PassClickResult {
	public final String text;

	public PassClickResultText(boolean _changed, String _text) {
		super(_changed);
		text = _text;
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitText(this);
	}
}
