/*
 * Shows one text field for an e-mail address, with OK and Cancel buttons. OK passes the trimmed
 * text to the listener and Cancel reports the cancel; with no listener set, neither button sends
 * anything.
 */
package core.mail.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;

/**
 * Asks for an e-mail address.
 */
public class EmailEntryDialog extends DialogFragment {

    public interface Listener {
        void onEmailEntered(DialogFragment dialog, String email);

        void onCancel(DialogFragment dialog);
    }

    private Listener listener;

    public static EmailEntryDialog newInstance(Listener listener) {
        EmailEntryDialog dialog = new EmailEntryDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Lets a recreated screen attach itself again, since a plain field isn't kept when the
     * fragment is rebuilt.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText email = new EditText(getActivity());
        // The e-mail variation only takes effect together with the text class, so both flags are
        // combined.
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(Strings.email_address)
                .setView(email)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onEmailEntered(this, email.getText().toString().trim());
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
