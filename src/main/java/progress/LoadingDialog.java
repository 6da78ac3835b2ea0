package progress;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a request is under way; the framework's ProgressDialog does the work.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Shows at once and returns the dialog. It is indeterminate, so it spins without a progress
     * value and stays up until dismissed.
     */
    public static LoadingDialog show(Context context, CharSequence title, CharSequence message) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.show();
        return dialog;
    }
}
