// Stand-in for AndroidPdfViewer's ScrollHandle: the scroll handle a PDFView may be given.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
