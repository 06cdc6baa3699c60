/*
 * Builds a slider dialog from its arguments Bundle, which must hold "totalProgress", "Slider" and
 * "title" before it is shown. OK sends the slider's position to the callback. Cancel, back and an
 * outside touch all send onCancel. The callback comes from newInstance or setCallback and is
 * called without a null check, so it must be set first.
 */
package core.mail.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import core.mail.app.Ids;
import core.mail.app.Layouts;

/**
 * A slider under the title of argument "title", from 0 to "totalProgress", starting at "Slider".
 * OK hands the slider's place to the callback; Cancel leaves it.
 */
public class TransparencyDialog extends DialogFragment {

    public interface TransparencyCallback {
        void onCancel(DialogFragment dialog);

        void onSliderChanged(DialogFragment dialog, int slider);
    }

    private TransparencyCallback callback;

    public static TransparencyDialog newInstance(TransparencyCallback callback) {
        TransparencyDialog dialog = new TransparencyDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    /** A dialog restored with its screen gets the new screen's callback here. */
    public void setCallback(TransparencyCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = LayoutInflater.from(requireActivity()).inflate(Layouts.dialog_transparency, null);
        SeekBar slider = view.findViewById(Ids.skb);
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum. With a maximum of 255 and a start of 200, setting the start first against the
        // default maximum of 100 would leave it at 100.
        slider.setMax(args.getInt("totalProgress"));
        slider.setProgress(args.getInt("Slider"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onSliderChanged(this, slider.getProgress()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onCancel(this))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.onCancel(this);
    }
}
