/*
 * Holds a document's bookmarks and reports whether any bookmark points to a given page number.
 */
package com.briribex.kmpdfkit.globaldata;

import com.briribex.kmpdfkit.pdfcommon.Bookmark;

/**
 * 文档数据结构
 */
public class DocumentInfo {

    public Bookmark[] bookmarks;

    /*是否有书签页*/
    public boolean isBookmark(int page) {
        // A null or empty array gives false; the scan returns at the first match.
        if (bookmarks != null && bookmarks.length > 0) {
            for (Bookmark bookmark : bookmarks) {
                if (page == bookmark.pageNum) {
                    return true;
                }
            }
        }
        return false;
    }
}
