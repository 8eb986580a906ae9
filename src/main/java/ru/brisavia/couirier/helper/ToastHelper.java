package ru.brisavia.couirier.helper;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import ru.brisavia.couirier.model.api.ErrorApiModel;

/**
 * Helper for show toast messages
 */
public class ToastHelper {

    /**
     * Show some error message in toast with ErrorApiModel
     * @param context base context of view
     * @param errorApiModel object with message
     * @param message message shown when errorApiModel has no description
     */
    public static void showErrorMessage(Context context, ErrorApiModel errorApiModel, String message) {
        // errorApiModel must not be null. A null or empty description falls back to message.
        Toast.makeText(context, TextUtils.isEmpty(errorApiModel.getDescr()) ? message : errorApiModel.getDescr(), Toast.LENGTH_LONG).show();
    }

    /**
     * Show some message in toast
     * @param context base context of view
     * @param message message for show
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
