/*
 * Last payment screen: it inflates a fixed layout and closes the hosting activity when OK is
 * pressed, reading none of the order state kept by the base class.
 */
package ru.brisavia.couirier.fragment.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.brisavia.couirier.R;

public class PaymentFinishedFragment extends PaymentFragmentBase {

    public PaymentFinishedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_finished, container, false);

        Button finish = (Button) view.findViewById(R.id.btnOk);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish ends the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });

        return  view;
    }
}
