/*
 * Shows a title and a message that may be set before or after its view exists. Its button runs an
 * optional listener and then dismisses the dialog.
 */
package com.jalvatro.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatro.R;

/** An error's title and message; its button runs the listener and closes the dialog. */
public class ErrorDialog extends BaseCasinoDialog {
    /**
     * These are plain fields that are not saved in arguments or state, so a dialog the system
     * recreates comes back without them.
     */
    private String title;
    private String message;
    private View.OnClickListener onClickListener;

    public static String getTagValue() {
        return "ERROR_DIALOG";
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setData(String title, String message) {
        this.title = title;
        this.message = message;
        // Before the view exists, the values are only stored and onCreateView binds them later;
        // after that, they show at once.
        if (getView() != null) bind(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error, container, false);
        // This binds whatever setData stored, and a null title or message shows as empty text.
        bind(view);
        view.findViewById(R.id.error_button).setOnClickListener(v -> {
            // The listener runs before the dismiss, so the dialog is still attached while the
            // listener runs.
            if (onClickListener != null) onClickListener.onClick(v);
            dismissAllowingStateLoss();
        });
        return view;
    }

    private void bind(View view) {
        ((TextView) view.findViewById(R.id.error_title)).setText(title);
        ((TextView) view.findViewById(R.id.error_message)).setText(message);
    }
}
