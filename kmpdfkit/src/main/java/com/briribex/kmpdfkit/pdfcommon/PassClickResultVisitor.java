/*
 * Abstract visitor with one callback for each click-result kind (push button, text, choice,
 * signature), so callers can handle a result by its type.
 */
package com.briribex.kmpdfkit.pdfcommon;

abstract class PassClickResultVisitor {
    public abstract void visitPushButton(PassClickResultPushButton result);
    public abstract void visitText(PassClickResultText result);
    public abstract void visitChoice(PassClickResultChoice result);
    public abstract void visitSignature(PassClickResultSignature result);
}
