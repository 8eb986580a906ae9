/*
 * Renders a receipt model to a bitmap and sends it to the printer as soon as the view is created,
 * then reports success or failure to a listener on the UI thread. The host must set the printer,
 * receipt model and order before the view is created, since onCreateView prints at once and reads
 * the order id and price for its two labels. Print results come from the printer's callbacks and
 * are posted to the UI thread only while the fragment has an activity.
 */
package ru.brisavia.couirier.fragment.payment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.printer.BitmapCreator;
import ru.brisavia.couirier.printer.receipt.ReceiptModel;
import ru.brisavia.qsprinter.QSPrintStateChanged;
import ru.brisavia.qsprinter.QSPrinter;

/**
 * A simple {@link Fragment} subclass.
 */
public class PaymentWaitingFragment extends PaymentFragmentBase {

    private OnPrintingFinished mOnPrintingFinished;
    private QSPrinter mPrinter;
    private ReceiptModel mReceiptModel;

    private ImageView mTestPrintImageView;

    public PaymentWaitingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_waiting, container, false);

        TextView tvTake = (TextView) view.findViewById(R.id.tvTopRowTitle);
        TextView tvSure = (TextView) view.findViewById(R.id.tvBottomRowTitle);
        // The first label takes the price, the second the order id.
        tvTake.setText(String.format(getString(R.string.payment_kk), mPrice));
        tvSure.setText(String.format(getString(R.string.payment_take), mOrderInfoModel.getId()));

        mTestPrintImageView = (ImageView) view.findViewById(R.id.testPrint);
        // Printing starts from onCreateView, so each time the view is created a fresh print is
        // started.
        print();

        return view;
    }

    public void setPrinter(QSPrinter printer) {
        mPrinter = printer;
    }

    public void setOnPrintingFinishedListener(OnPrintingFinished onPrintingFinished) {
        mOnPrintingFinished = onPrintingFinished;
    }

    private void print() {
        Bitmap bitmap = BitmapCreator.createBitmapFromReceiptModel(mReceiptModel, getActivity());
        // Print results arrive through this listener, and each one is passed on through
        // callbackOnUIThread. It is set before the image is queued, so no result comes too early.
        mPrinter.setPrintStateListener(new QSPrintStateChanged() {
            @Override
            public void onPrintSuccess() {
                callbackOnUIThread(true);
            }

            @Override
            public void onPrintFailed() {
                callbackOnUIThread(false);
            }
        });
        mPrinter.printImage(bitmap);
    }

    private void callbackOnUIThread(final boolean success) {
        // With no activity the result is dropped; the listener itself is looked up when the posted
        // runnable runs, so one set late still gets it.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnPrintingFinished != null) {
                        mOnPrintingFinished.onPrintFinished(success);
                    }
                }
            });
        }
    }

    public void setReceiptModel(ReceiptModel receiptModel) {
        mReceiptModel = receiptModel;
    }

    public interface OnPrintingFinished {
        public void onPrintFinished(boolean success);
    }
}
