/*
 * Shows an order's id and a price on the cash-payment screen and passes a press of the authorize
 * button to a listener the host sets. The host must call setOrderInfo and setPrice before the view
 * is created, because onCreateView reads the order and the price once then. The listener can be
 * set later, since it is looked up on each click.
 */
package ru.brisavia.couirier.fragment.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.brisavia.couirier.R;

public class PaymentCashFragment extends PaymentFragmentBase {

    private OnAuthorizePaymentEnvironmentListener mOnAuthorizePaymentEnvironmentListener;
    /**
     * Hides the base class's mPrice, so the price shown here comes only from setPrice;
     * setOrderInfo fills the base field, not this one.
     */
    private String mPrice;
    private ImageView mImageViewReceipt;

    public PaymentCashFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_cash, container, false);

        TextView tvOrderId = (TextView) view.findViewById(R.id.tvTopRowDetait);
        tvOrderId.setText(Integer.toString(super.mOrderInfoModel.getId()));

        TextView tvOrderSumm = (TextView) view.findViewById(R.id.tvBottomRowDetail);
        tvOrderSumm.setText(mPrice);

        Button buttonAuthorize = (Button) view.findViewById(R.id.btnAuthorizePaymentEnvironment);
        buttonAuthorize.setOnClickListener(initOnClickListener());

        mImageViewReceipt = (ImageView) view.findViewById(R.id.receipt_iv);

        return view;
    }

    private View.OnClickListener initOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a click does nothing.
                if (mOnAuthorizePaymentEnvironmentListener != null) {
                    mOnAuthorizePaymentEnvironmentListener.onAuthorize();
                }
            }
        };
    }


    public void setOnAuthorizePaymentEnvironmentListener(
            OnAuthorizePaymentEnvironmentListener onAuthorizePaymentEnvironmentListener) {
        mOnAuthorizePaymentEnvironmentListener = onAuthorizePaymentEnvironmentListener;
    }

    public void setPrice (String price){
        mPrice = price;
    }

    public interface OnAuthorizePaymentEnvironmentListener{
        void onAuthorize();
    }
}
