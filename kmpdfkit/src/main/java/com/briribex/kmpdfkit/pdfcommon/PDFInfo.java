/*
 * Serializable holder for a PDF's metadata and permission fields, all public and set by callers.
 * Most values are strings, and only count and encrypted are primitives.
 */
package com.briribex.kmpdfkit.pdfcommon;

import java.io.Serializable;

/**
 * Notes : PDF元数据结构体
 */

public class PDFInfo implements Serializable {
    /**
     * A fixed id stops serialization from rejecting stored objects when the computed id would
     * change.
     */
    private static final long serialVersionUID = 1L;
    public int count;
    public String title;
    public String author;
    public String subject;
    public String keywords;
    public String creator;
    public String producer;
    public String creationDate;
    public String modification;
    public String unlocked;
    public String allowCopy;
    public String allowPrint;
    public String fileFormat;
    public String version;
    public String pages;
    public boolean encrypted;
}
