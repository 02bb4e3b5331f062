// Stand-in for AndroidPdfViewer's OnPageErrorListener: called when the document cannot be opened.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
