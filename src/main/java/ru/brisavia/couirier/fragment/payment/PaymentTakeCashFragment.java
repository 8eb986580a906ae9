/*
 * Lets the courier type the cash received and shows the change as it is typed, then passes Start
 * to a listener or closes the activity on Cancel. The price comes from mPrice, set by
 * setOrderInfo, and is parsed once into mBigDecimalPrice. A TextWatcher on the cash field reparses
 * the cash on each edit and writes cash minus price into the change field. Edits to the price
 * field are not watched, so the change is always figured against mPrice.
 */
package ru.brisavia.couirier.fragment.payment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import ru.brisavia.couirier.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class PaymentTakeCashFragment extends PaymentFragmentBase {

    private OnStartPaymentClickListener mOnStartPaymentClickListener;

    /**
     * Price, change and cash as decimals; they start as price, 0.00 and price, so the change
     * starts at zero.
     */
    private BigDecimal mBigDecimalPrice;
    private BigDecimal mBigDecimalDeliv;
    private BigDecimal mBigDecimalCash;

    public PaymentTakeCashFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_cash_take, container, false);

        final Button buttonStart = (Button) view.findViewById(R.id.btnStartPayment);
        Button buttonCancel = (Button) view.findViewById(R.id.btnCancelPayment);
        final TextView tvPrice = (TextView) view.findViewById(R.id.tvBottomRowTitle);


        final EditText edCash = (EditText) view.findViewById(R.id.edCash);
        final EditText edPrice = (EditText) view.findViewById(R.id.edTotalPrice);
        final EditText edDeliverry = (EditText) view.findViewById(R.id.edDeliverry);

        edPrice.setText(mPrice);
        edCash.setText(mPrice);
        edDeliverry.setText("0.00");

        // mPrice must be a decimal string such as "150.00"; a value BigDecimal cannot parse throws
        // here, outside the watcher's catch.
        mBigDecimalCash = new BigDecimal(mPrice);
        mBigDecimalPrice = new BigDecimal(mPrice);
        mBigDecimalDeliv = new BigDecimal("0.00");

        edCash.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty cash field shows the negated price, e.g. -150.00, and leaves
                    // mBigDecimalCash as it was.
                    if (TextUtils.isEmpty(s)) {
                        edDeliverry.setText(mBigDecimalPrice.negate().toPlainString());
                    } else {
                        // With price 150.00 and cash typed as 200, the change is 200 + (-150.00) =
                        // 50.00, shown as "50.00".
                        mBigDecimalCash = new BigDecimal(edCash.getEditableText().toString());
                        mBigDecimalDeliv = mBigDecimalCash.add(mBigDecimalPrice.negate());
                        edDeliverry.setText(mBigDecimalDeliv.toPlainString());
                    }
                } catch (NumberFormatException ex) {
                    // Input BigDecimal rejects, such as a lone ".", resets all three fields to
                    // their start values; setting edCash fires this watcher again, which then
                    // parses mPrice and shows 0.00.
                    mBigDecimalCash = new BigDecimal(mPrice);
                    mBigDecimalPrice = new BigDecimal(mPrice);
                    mBigDecimalDeliv = new BigDecimal("0.00");
                    edPrice.setText(mPrice);
                    edCash.setText(mPrice);
                    edDeliverry.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvPrice.setText(String.format(getString(R.string.payment_take), mOrderInfoModel.getId()));
        OnClickListener onClickListener = new OnClickListener();
        buttonStart.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);

        return view;
    }

    public void setOnStartPaymentClickListener(OnStartPaymentClickListener onStartPaymentClickListener) {
        mOnStartPaymentClickListener = onStartPaymentClickListener;
    }

    /**
     * One listener serves both buttons and tells them apart by view id; Cancel closes the hosting
     * activity instead of calling the listener.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnStartPayment:
                    if (mOnStartPaymentClickListener != null) {
                        mOnStartPaymentClickListener.onStartPaymentClicked();
                    }
                    break;
                case R.id.btnCancelPayment:
                    getActivity().finish();
                    break;
            }
        }
    }

    public interface OnStartPaymentClickListener {
        public void onStartPaymentClicked();
    }
}
