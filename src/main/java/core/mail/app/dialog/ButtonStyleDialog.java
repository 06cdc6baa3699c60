/*
 * Lists the button styles through ChoiceDialog. The choice count and each label resource come from
 * PopupFormats.Labels.ButtonStyleFormat, and the tapped value or a cancel goes to the
 * ButtonStyleCallback set by newInstance or setCallback.
 */
package core.mail.app.dialog;

import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;
import core.mail.app.data.PopupFormats;

/**
 * Offers the popup's button styles.
 */
public class ButtonStyleDialog extends ChoiceDialog {

    /**
     * Implemented by the screen that shows the dialog; each call carries the dialog as its first
     * argument.
     */
    public interface ButtonStyleCallback {
        void onCancel(DialogFragment dialog);

        void onStyleSelected(DialogFragment dialog, int value);
    }

    private ButtonStyleCallback callback;

    public static ButtonStyleDialog newInstance(ButtonStyleCallback callback) {
        ButtonStyleDialog dialog = new ButtonStyleDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    /** A dialog restored with its screen gets the new screen's callback here. */
    public void setCallback(ButtonStyleCallback callback) {
        this.callback = callback;
    }

    @Override
    int title() {
        return Strings.button_style;
    }

    @Override
    int count() {
        return PopupFormats.Labels.ButtonStyleFormat.count();
    }

    @Override
    int label(int value) {
        return PopupFormats.Labels.ButtonStyleFormat.format(value);
    }

    @Override
    void chosen(int value) {
        // The callback is called without a null check, so it must be set before a row is tapped.
        callback.onStyleSelected(this, value);
    }

    @Override
    void cancelled() {
        callback.onCancel(this);
    }
}
