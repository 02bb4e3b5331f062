/*
 * Shows a non-cancellable ProgressDialog as soon as it is constructed and keeps it in a static
 * field. Any code can then close it through dismiss without holding the instance.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal "please wait" dialog. It shows itself when built; the static dismiss() closes the one
 * shown last.
 */
public class LoadingDialog {

    private static ProgressDialog dialog;

    public LoadingDialog(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        // Checks for null and for showing, so a repeated dismiss, or one with nothing open, does
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing the field drops the reference to the dialog and its Context.
        dialog = null;
    }
}
