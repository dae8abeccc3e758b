package com.briribex.kmpdfkit.pdfcommon;

/**
 * A colour separation of a page, as KMPDFCore.getSep returns it.
 */
public class Separation {
}
