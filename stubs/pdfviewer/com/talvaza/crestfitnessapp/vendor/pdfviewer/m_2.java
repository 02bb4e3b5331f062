// Stand-in for the PDF viewer library: called when the shown page changes.
package com.talvaza.crestfitnessapp.vendor.pdfviewer;

public interface m_2 {
    void s(int page, int pageCount);
}
