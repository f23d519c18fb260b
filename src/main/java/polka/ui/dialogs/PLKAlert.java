/*
 * Shows simple alerts and one modal progress dialog, which is held in a static field between show
 * and hide.
 */
package polka.ui.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class PLKAlert
{
    private static ProgressDialog loader;

    /**
     * The OK button has no listener and only closes the dialog.
     */
    public static void alertViewErrorWithMessage(Context context, String message)
    {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void loaderShow(Context context)
    {
        // Any loader already showing is dismissed first, so at most one is up at a time.
        loaderHide();
        // The loader is indeterminate and not cancelable, so only loaderHide() closes it.
        loader = ProgressDialog.show(context, null, "Cargando...", true, false);
    }

    public static void loaderHide()
    {
        if (loader != null)
        {
            loader.dismiss();
            loader = null;
        }
    }
}
