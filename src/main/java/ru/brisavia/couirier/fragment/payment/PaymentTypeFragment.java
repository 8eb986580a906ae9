/*
 * Shows the order id and sum and lets the courier pick a payment type. Cash passes the sum string
 * set by setOrderInfo to the host's listener, while card only shows an unsupported-method message.
 * setOrderInfo must run before the view is created, since both the id and the sum are read then.
 */
package ru.brisavia.couirier.fragment.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.helper.ToastHelper;

public class PaymentTypeFragment extends PaymentFragmentBase {

    private OnPaymentTypeListener mOnPaymentTypeListener;

    public PaymentTypeFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_type, container, false);

        TextView tvOrderId = (TextView) view.findViewById(R.id.tvTopRowDetait);
        tvOrderId.setText(Integer.toString(mOrderInfoModel.getId()));

        TextView tvOrderSumm = (TextView) view.findViewById(R.id.tvBottomRowDetail);
        tvOrderSumm.setText(mOrderInfoModel.getSum());

        Button btnCash = (Button) view.findViewById(R.id.btnCashType);
        Button btnCard = (Button) view.findViewById(R.id.btnCardType);

        // A single listener handles both buttons, choosing by view id.
        OnClickListener onClickListener = new OnClickListener();
        btnCash.setOnClickListener(onClickListener);
        btnCard.setOnClickListener(onClickListener);

        tvOrderSumm.setText(mPrice);

        return  view;
    }

    public void setOnPaymentTypeListener(OnPaymentTypeListener onPaymentTypeListener){
        mOnPaymentTypeListener = onPaymentTypeListener;
    }
    private class OnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCashType:
                    if(mOnPaymentTypeListener != null){
                        // The price passed on is mPrice, the order sum string copied by
                        // setOrderInfo.
                        mOnPaymentTypeListener.onCashTypeChoosen(mPrice);
                    }
                    break;
                case R.id.btnCardType:
                    // The card button does not call the listener; it only shows a toast.
                    ToastHelper.showMessage(getActivity(), getString(R.string.unsupported_payment_method));
                    break;
            }
        }
    }

    public interface OnPaymentTypeListener {
        void onCashTypeChoosen(String price);
        void onCardTypeChoosen(String price);
    }
}
