package com.briribex.kmpdfkit.pdfcommon;

/**    callback for reader view    */
public interface IKMReaderViewCallback {
    /**     main doc scrolling  listen  */
    public void onScrolling();

    /**  main doc end scroll  */
    public void onEndScroll();

    /**     tap main doc area listen  */
    public  void onTapMainDocArea();

    /**     move to child pdf file callback메인 문서에서 자식 문서로 이동    */
    public void onMoveToChild(int pageNum);

    /**     record the last jump position, to be record link from main doc to child doc 기록 메인 문서에서 자식 문서로 이동 한        */
    public void onRecordLastJumpPageNum(int pageNum);

}
