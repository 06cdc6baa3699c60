/*
 * Turns choices() into a titled list. Each row's label resource is shown, a tap reports that row's
 * server type to the listener, and Cancel reports a cancel. Subclasses change what is offered by
 * overriding choices() alone.
 */
package core.mail.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;

/**
 * Asks how the account's server is reached: IMAP (1) or POP3 (2).
 */
public class ServerTypeDialog extends DialogFragment {

    public interface Listener {
        void onServerTypeSelected(DialogFragment dialog, int serverType);

        void onCancel(DialogFragment dialog);
    }

    private Listener listener;

    public static ServerTypeDialog newInstance(Listener listener) {
        ServerTypeDialog dialog = new ServerTypeDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Replaces the listener, for example after the dialog is rebuilt without one; while it is
     * null, taps and Cancel do nothing.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The labels and the server types they stand for. */
    protected int[][] choices() {
        return new int[][]{{Strings.imap, 1}, {Strings.pop3, 2}};
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and kept, so the labels and the click handler index the same rows.
        final int[][] choices = choices();
        String[] labels = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            labels[i] = getString(choices[i][0]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(Strings.server_type)
                .setItems(labels, (d, which) -> {
                    if (listener != null) {
                        // which is the row index, so tapping POP3 (row 1) sends choices[1][1],
                        // which is 2.
                        listener.onServerTypeSelected(this, choices[which][1]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (listener != null) {
                        listener.onCancel(this);
                    }
                })
                .create();
    }
}
