package com.briribex.kmpdfkit.pdfcommon;

/**
 * A colour separation of a page. The engine stand-in has none, so nothing makes one.
 */
public class Separation {
}
