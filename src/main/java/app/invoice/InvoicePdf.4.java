package app.invoice;

import android.content.Context;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.File;

/**
 * Builds a PDF document; holds the page events and the dashed cell border helpers.
 */
public class InvoicePdf {

    private final Context context;
    String documentTitle;
    private File cacheFile;
    private PdfTemplate pageTemplate;
    private Image logoImage;
    private String folderPath;

    interface DashStyle {
        void apply(PdfContentByte cb);
    }

    public class PageEvents extends PdfPageEventHelper {
        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Created once when the document opens, so every page's footer can reuse the same 30
            // by 16 template.
            pageTemplate = writer.getDirectContent().createTemplate(30, 16);
            try {
                // Wrapping the template as an Image lets it be placed on pages like any other
                // picture.
                logoImage = Image.getInstance(pageTemplate);
                // ARTIFACT marks the image as page decoration rather than document content in
                // tagged output.
                logoImage.setRole(PdfName.ARTIFACT);
            } catch (DocumentException de) {
                // onOpenDocument cannot throw the checked DocumentException, so it is rethrown
                // unchecked.
                throw new ExceptionConverter(de);
            }
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Runs after each finished page, so every page gets the footer.
            writeFooter(writer);
        }
    }

    class DashEvent implements DashStyle {
        int dashPattern;

        DashEvent(int dashPattern) {
            this.dashPattern = dashPattern;
        }

        @Override
        public void apply(PdfContentByte cb) {
            cb.setLineDash(dashPattern);
        }
    }

    /**
     * Draws a grey stroke on each cell side whose style is non-null; a null side gets no line.
     */
    private class CellBorderEvent implements PdfPCellEvent {
        protected DashStyle left, right, top, bottom;

        CellBorderEvent(DashStyle left, DashStyle right, DashStyle top, DashStyle bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvases) {
            // index 2 is the line canvas
            PdfContentByte cb = canvases[2];
            // Parsed again on every cell layout; all four sides share this grey.
            BaseColor c = WebColors.getRGBColor("#757575");

            if (top != null) {
                // Saving and restoring the state keeps this side's dash and colour from leaking
                // into later drawing on the shared canvas.
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                top.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getTop());
                cb.stroke();
                cb.restoreState();
            }

            if (bottom != null) {
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                bottom.apply(cb);
                cb.moveTo(rect.getRight(), rect.getBottom());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }

            if (right != null) {
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                right.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getRight(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }

            if (left != null) {
                cb.saveState();
                left.apply(cb);
                cb.setColorFill(c);
                cb.setColorStroke(c);
                cb.moveTo(rect.getLeft(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }
        }
    }
}
