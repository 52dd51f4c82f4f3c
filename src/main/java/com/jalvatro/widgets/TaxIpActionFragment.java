/*
 * Shows one message from the arguments bundle with a button that only closes the dialog. A missing
 * or empty message closes it right away instead.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvatro.R;
import com.jalvatro.utils.user.log.VLog;

public class TaxIpActionFragment extends BaseCasinoDialog implements View.OnClickListener {
    public static final String FRAGMENT_TAG = TaxIpActionFragment.class.getSimpleName();
    public static final String TAX_IP_ACTION_FRAGMENT_MESSAGE = "com.mohegansuncasino.pro.TAX_IP_ACTION_FRAGMENT_MESSAGE";

    public static TaxIpActionFragment newInstance() {
        return new TaxIpActionFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_ip_action_fragment, container);
        Bundle bundle = getArguments();
        String message;

        // getArguments is used without a null check, so arguments must be set before the dialog is
        // shown.
        message = bundle.getString(TAX_IP_ACTION_FRAGMENT_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            VLog.d(getClass(), "Error while getting tax ip action data from bundle! \n" + "message: " + message + "\n");
            // The early return leaves the button without a listener and the message unset, since
            // the dialog is already closing.
            dismiss();
            return view;
        }
        Button taxIpActionButton = view.findViewById(R.id.tax_ip_action_button);
        // The fragment is its own listener. onClick ignores which view was pressed and just
        // dismisses.
        taxIpActionButton.setOnClickListener(this);
        TextView taxIpActionMessage = view.findViewById(R.id.tax_ip_action_message);
        taxIpActionMessage.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
