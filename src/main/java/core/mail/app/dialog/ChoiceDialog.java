/*
 * Builds the list dialog that the style dialogs share. A subclass supplies the title, the number
 * of choices and each choice's label as resource ids, and receives the tapped index or a cancel
 * through chosen() and cancelled().
 */
package core.mail.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list of a style's choices, from value 0 on: the one tapped, or Cancel, goes to the
 * dialog's callback.
 */
abstract class ChoiceDialog extends DialogFragment {

    abstract int title();

    abstract int count();

    abstract int label(int value);

    abstract void chosen(int value);

    abstract void cancelled();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each index is also the value reported, so tapping the third row calls chosen(2).
        String[] labels = new String[count()];
        for (int i = 0; i < labels.length; i++) {
            // label() returns a string resource id, and getString turns it into the text shown.
            labels[i] = getString(label(i));
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title())
                .setItems(labels, (d, which) -> chosen(which))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled())
                .create();
    }

    /**
     * Back or a touch outside lands here rather than at the Cancel button's listener, so both ways
     * reach cancelled().
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled();
    }
}
