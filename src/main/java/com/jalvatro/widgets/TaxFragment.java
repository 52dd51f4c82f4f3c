/*
 * Shows a tax message with one button, set up entirely from the arguments bundle. When the from
 * argument equals TaxRequestData (case ignored), a message, button text and URL are all required;
 * the button then posts the URL as a sticky LoadUrlEvent, cancels the tax scheduler service and
 * closes. Otherwise the button reads Ok, and a click sends the stored session key to the tax API
 * through Retrofit and closes once the call ends. onDestroy cancels a call still in flight.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvatro.CasinoComponentLoader;
import com.jalvatro.R;
import com.jalvatro.net.models.LoadUrlEvent;
import com.jalvatro.net.models.tax.TaxEventSendRequestData;
import com.jalvatro.net.models.tax.TaxEventSendResponse;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.jalvatro.utils.user.log.VLog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaxFragment extends BaseCasinoDialog implements View.OnClickListener {
    public static final String FRAGMENT_TAG = TaxFragment.class.getSimpleName();
    public static final String TAX_FRAGMENT_MESSAGE = "com.mohegansuncasino.pro.TAX_FRAGMENT_MESSAGE";
    public static final String TAX_FRAGMENT_BUTTON_TEXT = "com.mohegansuncasino.pro.TAX_FRAGMENT_BUTTON_TEXT";
    public static final String TAX_FRAGMENT_URL = "com.mohegansuncasino.pro.TAX_FRAGMENT_URL";

    /**
     * Kept so onDestroy can cancel it. It stays null until a send click starts a call.
     */
    private Call<TaxEventSendResponse> mTaxEventSendCall;
    /**
     * Read from the mSessionKey argument in onCreateView and sent by onClick. It is null when that
     * argument is missing.
     */
    private String mSessionKey;

    public static TaxFragment newInstance() {
        return new TaxFragment();
    }

    private Handler handler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_fragment, container);
        Bundle bundle = getArguments();
        String message;
        String buttonText;
        String url;
        // With no arguments the dialog starts closing, but still returns the inflated view with
        // its button and text left unset.
        if (bundle == null) {
            VLog.d(getClass(), "Error bundle null!");
            dismiss();
            return view;
        }

        message = bundle.getString(TAX_FRAGMENT_MESSAGE);
        buttonText = bundle.getString(TAX_FRAGMENT_BUTTON_TEXT);
        url = bundle.getString(TAX_FRAGMENT_URL);
        String fromWhere = bundle.getString("from");
        mSessionKey = bundle.getString("mSessionKey");

        // Only this value of from requires all three strings. Any other value, null included,
        // skips that check and forces the button text to Ok, so the message shown may be empty.
        if ("TaxRequestData".equalsIgnoreCase(fromWhere)) {
            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(url)) {
                VLog.d(getClass(), "Error while getting tax data from bundle! \n" + "message: " + message + ",\nbuttonText: " + buttonText + ",\nurl: " + url + ".");
                dismiss();
                return view;
            }
        } else {
            buttonText = "Ok";
        }
        Button taxButton = view.findViewById(R.id.tax_event_button);
        taxButton.setOnClickListener(this);
        taxButton.setText(buttonText);
        TextView taxMsg = view.findViewById(R.id.tax_event_message);
        taxMsg.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String fromWhere = bundle.getString("from");
            if (fromWhere != null && fromWhere.equalsIgnoreCase("TaxRequestData")) {
                String url = bundle.getString(TAX_FRAGMENT_URL);
                // Posted sticky so that a subscriber that registers after this point still
                // receives the URL.
                EventBus.getDefault().postSticky(new LoadUrlEvent(url));
                TaxEventsSchedulerService.cancelTaxService(getActivity());
                dismiss();
            } else {
                //send tax data to mobileTax api
                TaxEventSendRequestData taxEventSendRequestData = new TaxEventSendRequestData(mSessionKey);
                // Each click in this branch starts a new request and overwrites the field, so
                // onDestroy can cancel only the latest one.
                mTaxEventSendCall = CasinoComponentLoader.getInstance(). getApiService(getActivity()).setTaxEventResponse(taxEventSendRequestData);

                // The dialog closes whatever the outcome: success, an error status or a network
                // failure. The answer may come after the app went to the background (state saved)
                // or after this dialog was destroyed (the call is then cancelled in onDestroy).
                mTaxEventSendCall.enqueue(new Callback<TaxEventSendResponse>() {
                    @Override
                    public void onResponse(Call<TaxEventSendResponse> call, Response<TaxEventSendResponse> response) {
                        // isAdded keeps a late answer from dismissing a dialog that is no longer
                        // attached.
                        if (response.isSuccessful()) {
                            if (isAdded()) dismissAllowingStateLoss();
                        } else {
                            if (isAdded()) dismissAllowingStateLoss();
                        }

                    }

                    @Override
                    public void onFailure(Call<TaxEventSendResponse> call, Throwable t) {
                        if (isAdded()) dismissAllowingStateLoss();
                    }
                });
            }
        } else {
            // Without arguments a click only logs and leaves the dialog open.
            VLog.d(getClass(), "Error while getting url from bundle!");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers the case where no send click ever happened.
        if (mTaxEventSendCall != null) mTaxEventSendCall.cancel();
    }


}
