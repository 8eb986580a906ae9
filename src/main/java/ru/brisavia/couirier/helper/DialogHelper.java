package ru.brisavia.couirier.helper;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Helper for show alert dialogs
 */
public class DialogHelper {

    /**
     * Shows a dialog with a title, a message and one OK button that closes it.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
