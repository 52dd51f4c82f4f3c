/*
 * A two-button dialog: the lobby button posts a sticky LoadMainPage event and then closes, while
 * the stay button only closes.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatro.R;
import com.jalvatro.net.models.LoadMainPage;

import org.greenrobot.eventbus.EventBus;

/** Back in a real-money game: go back to the lobby, or stay. */
public class BackToLobbyDialog extends BaseCasinoDialog {

    public static BackToLobbyDialog newInstance() {
        return new BackToLobbyDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_back_to_lobby, container, false);
        view.findViewById(R.id.back_to_lobby_button).setOnClickListener(v -> {
            // The event is sticky, so a subscriber that registers after this post still receives
            // it.
            EventBus.getDefault().postSticky(new LoadMainPage());
            // Allowing state loss lets the dismiss go through even after the host has saved its
            // state, at the cost of that change not being restored.
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.stay_button).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }
}
