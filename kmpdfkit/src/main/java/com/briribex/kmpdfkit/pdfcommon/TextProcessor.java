/*
 * Callbacks for walking text line by line, with one call per word.
 */
package com.briribex.kmpdfkit.pdfcommon;

interface TextProcessor
{
    void onStartLine();
    void onWord(TextWord word);
    void onEndLine();
}
