/*
 * Manages one reusable ProgressDialog with an optional timeout. initProgressDialog creates the
 * dialog once and resets its texts. show starts a one-shot CountDownTimer when a listener and a
 * positive timeout are set, and dismiss closes the dialog and cancels that timer.
 * initProgressDialog must run first: the setters dereference the dialog, and show does nothing
 * without it.
 */
package ru.brisavia.couirier.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;

public class ProgressDialogHelper {
    private final static String TAG = "ProgressDialogHelper";

    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * In milliseconds, as CountDownTimer expects; 0 disables the timeout.
     */
    private long mTimeout = 0;
    private OnTimeExpiredListener mOnTimeExpiredListener;
    private CountDownTimer mCountDownTimer;

    public ProgressDialogHelper(Context context) {
        mContext = context;
    }

    public void initProgressDialog(String title, String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            // A dialog cancelled with back stops its timeout too.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
        }
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        // Each call resets the dialog to not cancelable, so setCancalable must be called again
        // after re-initialising.
        mProgressDialog.setCancelable(false);
    }

    public void setCancalable(boolean isCancalable) {
        mProgressDialog.setCancelable(isCancalable);
    }

    public void setMessage(String message) {
        mProgressDialog.setMessage(message);
    }

    public void setTitle(String title) {
        mProgressDialog.setTitle(title);
    }

    public void setTimeout(long timeout, OnTimeExpiredListener onTimeExpiredListener) {
        mTimeout = timeout;
        mOnTimeExpiredListener = onTimeExpiredListener;
    }

    public void show() {
        // Showing an already visible dialog is ignored, which also prevents a second timer from
        // starting.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            LogSDHelper.writeLog(TAG, "show");
            mProgressDialog.show();
            if (mOnTimeExpiredListener != null && mTimeout > 0) {
                startTimer();
            }
        }
    }

    private void startTimer() {
        // The tick interval equals the whole timeout, so only onFinish matters; for example, 30000
        // fires about 30 s after show unless dismiss cancels it first.
        mCountDownTimer = new CountDownTimer(mTimeout, mTimeout) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The listener runs while the dialog is still showing, and dismiss runs after it
                // returns.
                if (mProgressDialog != null) {
                    if (mOnTimeExpiredListener != null) {
                        mOnTimeExpiredListener.onTimeExpired();
                    }
                    dismiss();
                }
            }
        };
        mCountDownTimer.start();
    }

    public void dismiss() {
        LogSDHelper.writeLog(TAG, "dismiss");
        try {
            // The timer is cancelled also when the dialog is no longer showing, as after a cancel.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                LogSDHelper.writeLog(TAG, "dismissed");
                mProgressDialog.dismiss();
            }
            if(mCountDownTimer != null) {
                mCountDownTimer.cancel();
                // Nulling the timer makes the next show create a fresh one.
                mCountDownTimer = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public interface OnTimeExpiredListener {
        public void onTimeExpired();
    }

}
