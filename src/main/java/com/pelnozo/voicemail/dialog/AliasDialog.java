/*
 * Shows an alert dialog with two text fields and reports the outcome to a listener set through
 * newInstance. On first creation the fields are filled from the arguments. Save passes both
 * fields' current text to onSave. The Cancel button, and a cancel by back or a touch outside, both
 * go through cancelled.
 */
package com.pelnozo.voicemail.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnozo.voicemail.R;

/**
 * Edits an alias and its phone number, given by the args "alias" and "phone_number"; Save hands
 * both to the listener, as Cancel tells it.
 */
public class AliasDialog extends DialogFragment {

    public interface AliasDialogListener {
        void onSave(DialogFragment dialogFragment, String aliasText, String phoneNumber);

        void onCancel(DialogFragment dialogFragment);
    }

    /**
     * Held only in this field and not in the arguments, so an instance rebuilt by the framework
     * has no listener; every call to it is therefore guarded by a null check.
     */
    private AliasDialogListener listener;

    public static AliasDialog newInstance(AliasDialogListener listener) {
        AliasDialog dialog = new AliasDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_alias, null);
        final EditText aliasView = view.findViewById(R.id.edt_alias);
        final EditText phoneView = view.findViewById(R.id.edt_phone_number);
        Bundle args = getArguments();
        // Filling only when there is no saved state keeps the text the user had typed, which the
        // EditTexts restore themselves after recreation.
        if (args != null && savedInstanceState == null) {
            aliasView.setText(args.getString("alias"));
            phoneView.setText(args.getString("phone_number"));
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.alias)
                .setView(view)
                .setPositiveButton(R.string.save, (d, which) -> {
                    if (listener != null) {
                        listener.onSave(this, aliasView.getText().toString(), phoneView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled())
                .create();
    }

    private void cancelled() {
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    /**
     * Back or a touch outside cancels without pressing a button, so this forwards that case as the
     * same onCancel the Cancel button sends.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled();
    }
}
