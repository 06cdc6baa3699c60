/*
 * Lists the popup's text sizes through ChoiceDialog, with the count and labels taken from
 * PopupFormats.Labels.SizeFormat. The tapped value or a cancel goes to the SizeCallback given to
 * newInstance or setCallback.
 */
package core.mail.app.dialog;

import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;
import core.mail.app.data.PopupFormats;

/**
 * Offers the popup's text sizes.
 */
public class SizeDialog extends ChoiceDialog {

    /**
     * Implemented by the screen that opens the dialog; the value passed to onValueSelected is the
     * tapped row's index.
     */
    public interface SizeCallback {
        void onCancel(DialogFragment dialog);

        void onValueSelected(DialogFragment dialog, int value);
    }

    private SizeCallback callback;

    public static SizeDialog newInstance(SizeCallback callback) {
        SizeDialog dialog = new SizeDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    /** A dialog restored with its screen gets the new screen's callback here. */
    public void setCallback(SizeCallback callback) {
        this.callback = callback;
    }

    @Override
    int title() {
        return Strings.text_size;
    }

    @Override
    int count() {
        return PopupFormats.Labels.SizeFormat.count();
    }

    @Override
    int label(int value) {
        return PopupFormats.Labels.SizeFormat.format(value);
    }

    @Override
    void chosen(int value) {
        callback.onValueSelected(this, value);
    }

    @Override
    void cancelled() {
        // Reached both from the Cancel button and from ChoiceDialog.onCancel on back or an outside
        // touch.
        callback.onCancel(this);
    }
}
