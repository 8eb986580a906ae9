/*
 * Toggles strike-through on a TextView together with its color. It ORs the flag in with gray or
 * masks it out with black, leaving other paint flags unchanged.
 */
package ru.brisavia.couirier.helper;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class TextViewHelper {

    public static void setTextViewStrike(TextView tvView, boolean isUseStrike) {
        if (isUseStrike) {
            // set line
            tvView.setTextColor(Color.GRAY);
            tvView.setPaintFlags(tvView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // remove line
            tvView.setTextColor(Color.BLACK);
            tvView.setPaintFlags(tvView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
