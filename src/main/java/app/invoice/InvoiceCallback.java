/*
 * Receives the file path of a PDF once the PDF has been created.
 */
package app.invoice;

public interface InvoiceCallback {
    void onPdfCreated(String path);
}
