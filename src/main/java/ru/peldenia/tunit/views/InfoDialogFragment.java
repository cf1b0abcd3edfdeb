/*
 * Builds a one-button alert whose message is chosen by the type given through setType before the
 * dialog is shown.
 */
package ru.peldenia.tunit.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.peldenia.tunit.R;

/**
 * A screen's help text: type 0 the dashboard, 1 fine tuning, none the service tools.
 */
public class InfoDialogFragment extends DialogFragment {

    /**
     * -1, like any value other than 0 or 1, selects the service-tools text.
     */
    private int type = -1;

    /**
     * Returns this so the call can be chained onto the constructor before show.
     */
    public InfoDialogFragment setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int text = R.string.info_service_tools;
        if (type == 0) {
            text = R.string.info_dashboard;
        } else if (type == 1) {
            text = R.string.info_fine_tuning;
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
