// Stand-in for the PDF viewer library's scroll handle; it draws nothing.
package com.talvaza.crestfitnessapp.vendor.pdfviewer;

import android.content.Context;

public class f_2 {
    public f_2(Context context) {
    }
}
