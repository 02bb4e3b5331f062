// Stand-in for the PDF viewer library: called when the document cannot be opened.
package com.talvaza.crestfitnessapp.vendor.pdfviewer;

public interface n_2 {
    void y(int page, Throwable t);
}
