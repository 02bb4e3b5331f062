// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc): it does not render pages. It opens the PDF it is given and
// reports the real page count to the listeners.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.InputStream;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /**
     * Opens synchronously and draws nothing; the library decodes in the background and renders
     * pages.
     */
    void open(Configurator config) {
        int pageCount;
        try (InputStream input = getContext().getContentResolver().openInputStream(config.uri)) {
            PdfReader reader = new PdfReader(input);
            pageCount = reader.getNumberOfPages();
            reader.close();
        } catch (Exception e) {
            if (config.pageErrorListener != null) {
                // Load failures go to the page-error listener here; the library uses
                // OnErrorListener.
                config.pageErrorListener.onPageError(config.defaultPage, e);
            }
            return;
        }
        if (config.loadListener != null) {
            config.loadListener.loadComplete(pageCount);
        }
        if (config.pageChangeListener != null) {
            config.pageChangeListener.onPageChanged(config.defaultPage, pageCount);
        }
    }

    public class Configurator {
        final Uri uri;
        int defaultPage = 0;
        OnPageChangeListener pageChangeListener;
        OnLoadCompleteListener loadListener;
        OnPageErrorListener pageErrorListener;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChangeListener = listener;
            return this;
        }

        /**
         * Ignored, like scrollHandle and spacing; the library applies them when drawing.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            pageErrorListener = listener;
            return this;
        }

        public void load() {
            open(this);
        }
    }
}
