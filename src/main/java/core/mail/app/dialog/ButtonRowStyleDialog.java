/*
 * Supplies ChoiceDialog with the button-row layouts to list. The number of choices and each
 * value's label resource come from PopupFormats.Labels.RowStyleFormat. ChoiceDialog's tap and
 * cancel calls are passed on to the ButtonRowStyleCallback given to newInstance or setCallback.
 */
package core.mail.app.dialog;

import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;
import core.mail.app.data.PopupFormats;

/**
 * Offers the ways the popup's buttons are set out.
 */
public class ButtonRowStyleDialog extends ChoiceDialog {

    /**
     * Implemented by the screen that opens the dialog; both methods receive the dialog itself as
     * their first argument.
     */
    public interface ButtonRowStyleCallback {
        void onCancel(DialogFragment dialog);

        void onStyleSelected(DialogFragment dialog, int value);
    }

    private ButtonRowStyleCallback callback;

    public static ButtonRowStyleDialog newInstance(ButtonRowStyleCallback callback) {
        ButtonRowStyleDialog dialog = new ButtonRowStyleDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    /** A dialog restored with its screen gets the new screen's callback here. */
    public void setCallback(ButtonRowStyleCallback callback) {
        this.callback = callback;
    }

    @Override
    int title() {
        return Strings.button_row_style;
    }

    @Override
    int count() {
        return PopupFormats.Labels.RowStyleFormat.count();
    }

    @Override
    int label(int value) {
        return PopupFormats.Labels.RowStyleFormat.format(value);
    }

    /**
     * value is the tapped row's index, from 0 to count() minus 1.
     */
    @Override
    void chosen(int value) {
        callback.onStyleSelected(this, value);
    }

    @Override
    void cancelled() {
        callback.onCancel(this);
    }
}
