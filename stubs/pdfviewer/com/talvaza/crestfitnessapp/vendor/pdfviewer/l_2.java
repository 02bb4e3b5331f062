// Stand-in for the PDF viewer library: called once the document is open, with its page count.
package com.talvaza.crestfitnessapp.vendor.pdfviewer;

public interface l_2 {
    void t(int nbPages);
}
