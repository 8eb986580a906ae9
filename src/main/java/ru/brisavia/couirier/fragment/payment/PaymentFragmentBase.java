/*
 * Holds the state the payment screens share: the order, its sum as a string, and API and
 * progress-dialog helpers, each handed in through a setter. Subclasses read these fields in
 * onCreateView, so the setters must run before the view is created.
 */
package ru.brisavia.couirier.fragment.payment;

import android.app.Fragment;

import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.model.OrderInfoModel;

public abstract class PaymentFragmentBase extends Fragment {

    protected OrderInfoModel mOrderInfoModel;
    protected CouirierApiServiceHelper mCouirierApiServiceHelper;
    protected ProgressDialogHelper mProgressDialogHelper;
    protected String mPrice;

    public PaymentFragmentBase() {
        // Required empty public constructor
    }

    public void setOrderInfo(OrderInfoModel orderInfoModel) {
        mOrderInfoModel = orderInfoModel;
        // A null order throws here, since getSum is called on it.
        mPrice = orderInfoModel.getSum();
    }

    public void setProgressDialogHelper(ProgressDialogHelper progressDialogHelper) {
        mProgressDialogHelper = progressDialogHelper;
    }

    public void setApiServiceHelper(CouirierApiServiceHelper couirierApiServiceHelper) {
        mCouirierApiServiceHelper = couirierApiServiceHelper;
    }
}
