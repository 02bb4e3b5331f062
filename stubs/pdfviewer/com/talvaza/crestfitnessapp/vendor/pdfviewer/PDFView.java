// Stand-in for the PDF viewer library: it does not render pages. It opens the PDF it is given and
// reports the real page count to the listeners.
package com.talvaza.crestfitnessapp.vendor.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.itextpdf.text.pdf.PdfReader;

import java.io.InputStream;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator B(Uri uri) {
        return new Configurator(uri);
    }

    void open(Configurator config) {
        int pageCount;
        try (InputStream input = getContext().getContentResolver().openInputStream(config.uri)) {
            PdfReader reader = new PdfReader(input);
            pageCount = reader.getNumberOfPages();
            reader.close();
        } catch (Exception e) {
            if (config.pageErrorListener != null) {
                config.pageErrorListener.y(config.defaultPage, e);
            }
            return;
        }
        if (config.loadListener != null) {
            config.loadListener.t(pageCount);
        }
        if (config.pageChangeListener != null) {
            config.pageChangeListener.s(config.defaultPage, pageCount);
        }
    }

    public class Configurator {
        final Uri uri;
        int defaultPage = 0;
        m_2 pageChangeListener;
        l_2 loadListener;
        n_2 pageErrorListener;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator f(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator j(m_2 listener) {
            pageChangeListener = listener;
            return this;
        }

        public Configurator g(boolean annotationRendering) {
            return this;
        }

        public Configurator i(l_2 listener) {
            loadListener = listener;
            return this;
        }

        public Configurator l(f_2 scrollHandle) {
            return this;
        }

        public Configurator m(int spacing) {
            return this;
        }

        public Configurator k(n_2 listener) {
            pageErrorListener = listener;
            return this;
        }

        public void h() {
            open(this);
        }
    }
}
