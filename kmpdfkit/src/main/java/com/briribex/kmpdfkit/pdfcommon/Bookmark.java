/*
 * Plain data record of a bookmark: its title, page number and creation time as a string.
 */
package com.briribex.kmpdfkit.pdfcommon;

public class Bookmark {

    public String title;
    public int pageNum;
    public String createTime;

    public Bookmark(String title, int pageNum, String createTime) {
        this.title = title;
        this.pageNum = pageNum;
        this.createTime = createTime;
    }
}
