/*
 * Click result for a push button that carries the button's action info and, when visited, passes
 * itself to visitPushButton on the visitor.
 */
package com.briribex.kmpdfkit.pdfcommon;

import com.briribex.kmpdfkit.form.pushbutton.PushButtonActionInfo;

class PassClickResultPushButton extends PassClickResult {
	public PushButtonActionInfo pushButtonActionInfo;

	public PassClickResultPushButton(boolean _changed, PushButtonActionInfo pushButtonActionInfo) {
		super(_changed);
		this.pushButtonActionInfo = pushButtonActionInfo;
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitPushButton(this);
	}
}
