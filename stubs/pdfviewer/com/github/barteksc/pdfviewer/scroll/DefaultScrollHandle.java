// Stand-in for AndroidPdfViewer's DefaultScrollHandle; it draws nothing.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * A plain object here; the library's is a drawn view.
 */
public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
