/*
 * Callbacks to create a website, email or page link, or to cancel link creation, each returning a
 * boolean.
 */
package com.briribex.kmpdfkit.annotation.link.listener;

public interface OnLinkInfoChangeListener {
    //添加连接类型
    enum KMPDFLinkType{
        WEBSITE,
        PAGE,
        EMAIL,
    }
    boolean createWebsiteLink(String url);
    boolean createEmailLink(String email);
    boolean createPageLink(int pageIndex);
    boolean cancelCreateLink();
}
