/*
 * Click result holding a choice's options and selected values, with the changed flag passed to
 * PassClickResult. It is dispatched to visitChoice.
 */
package com.briribex.kmpdfkit.pdfcommon;

class PassClickResultChoice extends PassClickResult {
	public final String[] options;
	public final String[] selected;

	public PassClickResultChoice(boolean _changed, String[] _options, String[] _selected) {
		super(_changed);
		options = _options;
		selected = _selected;
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitChoice(this);
	}
}
