package ru.brisavia.couirier;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.ReceiptParser;
import ru.brisavia.couirier.fragment.payment.PaymentCashFragment;
import ru.brisavia.couirier.fragment.payment.PaymentFinishedFragment;
import ru.brisavia.couirier.fragment.payment.PaymentTakeCashFragment;
import ru.brisavia.couirier.fragment.payment.PaymentTypeFragment;
import ru.brisavia.couirier.fragment.payment.PaymentWaitingFragment;
import ru.brisavia.couirier.fragment.payment.PrinterChooserListFragment;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.StatusIdHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.printer.receipt.ReceiptModel;
import ru.brisavia.qsprinter.QSPrinter;

/**
 * Payment of one order, step by step: payment type, cash taken, the order set to paid, printer
 * chosen, receipt fetched and printed. A paid order (action_print_receipt) starts at the cash step
 * to print its receipt again.
 */
public class PaymentActivity extends Activity implements OnRequestFinished {

    public static final String ACTION_PRINT_RECEIPT = "action_print_receipt";

    private static final String PREFS_LAST_PRINTER = "last_printer_mac_address";

    private OrderInfoModel mOrderInfoModel;
    private SharedPreferences mSharedPreferences;
    private CouirierApiServiceHelper mCouirierApiServiceHelper;
    private ProgressDialogHelper mProgressDialogHelper;
    private QSPrinter mPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker t = ((CouirierApplication) getApplication()).getTracker();
        t.setScreenName("Payment Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The printer chooser shows this progress while it searches.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_payment);
        getActionBar().setTitle(getResources().getString(R.string.actionBarTitilePayment));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mOrderInfoModel = getIntent().getExtras().getParcelable(OrderInfoActivity.BUNDLE_ORDER_INFO);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mProgressDialogHelper = new ProgressDialogHelper(this);
        mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
        mCouirierApiServiceHelper = new CouirierApiServiceHelper();
        bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, BIND_AUTO_CREATE);

        if (ACTION_PRINT_RECEIPT.equals(getIntent().getAction())) {
            showCashStep();
        } else {
            showTypeStep();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showStep(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    private void showTypeStep() {
        PaymentTypeFragment fragment = new PaymentTypeFragment();
        fragment.setOrderInfo(mOrderInfoModel);
        fragment.setOnPaymentTypeListener(new PaymentTypeFragment.OnPaymentTypeListener() {
            @Override
            public void onCashTypeChoosen(String price) {
                showTakeCashStep();
            }

            @Override
            public void onCardTypeChoosen(String price) {
                ToastHelper.showMessage(PaymentActivity.this, getString(R.string.unsupported_payment_method));
            }
        });
        showStep(fragment);
    }

    private void showTakeCashStep() {
        PaymentTakeCashFragment fragment = new PaymentTakeCashFragment();
        fragment.setOrderInfo(mOrderInfoModel);
        fragment.setOnStartPaymentClickListener(new PaymentTakeCashFragment.OnStartPaymentClickListener() {
            @Override
            public void onStartPaymentClicked() {
                mProgressDialogHelper.show();
                // STATUS_ARRAY is indexed from 0, so status 10 is sent as 9 ("paid").
                mCouirierApiServiceHelper.setStatusOrder(mOrderInfoModel.getId(), StatusIdHelper.PAID - 1, PaymentActivity.this);
            }
        });
        showStep(fragment);
    }

    private void showCashStep() {
        PaymentCashFragment fragment = new PaymentCashFragment();
        fragment.setOrderInfo(mOrderInfoModel);
        fragment.setPrice(mOrderInfoModel.getSum());
        fragment.setOnAuthorizePaymentEnvironmentListener(new PaymentCashFragment.OnAuthorizePaymentEnvironmentListener() {
            @Override
            public void onAuthorize() {
                showPrinterStep();
            }
        });
        showStep(fragment);
    }

    private void showPrinterStep() {
        PrinterChooserListFragment fragment = new PrinterChooserListFragment();
        fragment.setLastPrinterMacAddress(mSharedPreferences.getString(PREFS_LAST_PRINTER, ""));
        fragment.setOnPrinterConnectedListener(new PrinterChooserListFragment.OnPrinterConnectedListener() {
            @Override
            public void onPrinterConnected(QSPrinter printer) {
                mPrinter = printer;
                mSharedPreferences.edit().putString(PREFS_LAST_PRINTER, printer.getMacAddress()).commit();
                mProgressDialogHelper.show();
                mCouirierApiServiceHelper.getReceipt(mOrderInfoModel.getId(), PaymentActivity.this);
            }
        });
        showStep(fragment);
    }

    private void showPrintStep(ReceiptModel receiptModel) {
        PaymentWaitingFragment fragment = new PaymentWaitingFragment();
        fragment.setOrderInfo(mOrderInfoModel);
        fragment.setPrinter(mPrinter);
        fragment.setReceiptModel(receiptModel);
        fragment.setOnPrintingFinishedListener(new PaymentWaitingFragment.OnPrintingFinished() {
            @Override
            public void onPrintFinished(boolean success) {
                if (success) {
                    showStep(new PaymentFinishedFragment());
                } else {
                    DialogHelper.showAlertDialog(PaymentActivity.this, getString(R.string.actionBarTitilePayment),
                            getString(R.string.printer_is_not_ready));
                }
            }
        });
        showStep(fragment);
    }

    @Override
    public void onRequestSucced(String action, int code, String resp) {
        mProgressDialogHelper.dismiss();
        if (isFinishing()) {
            return;
        }
        if (action.equals(CouirierApiService.ACTION_SET_STATUS_ID)) {
            showCashStep();
        } else if (action.equals(CouirierApiService.ACTION_GET_RECEIPT)) {
            ReceiptParser receiptParser = new ReceiptParser(resp);
            receiptParser.parse();
            ReceiptModel receiptModel = receiptParser.getReceipt();
            receiptModel.setOrderInfoModel(mOrderInfoModel);
            showPrintStep(receiptModel);
        }
    }

    @Override
    public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
        mProgressDialogHelper.dismiss();
        ToastHelper.showErrorMessage(this, errorApiModel, getString(R.string.error_occured));
    }

    @Override
    protected void onDestroy() {
        if (mPrinter != null) {
            mPrinter.stop();
        }
        unbindService(mCouirierApiServiceHelper);
        super.onDestroy();
    }
}
