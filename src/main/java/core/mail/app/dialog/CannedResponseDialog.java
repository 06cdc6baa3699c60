/*
 * Reads the preset replies from the preset_replies table in _id order each time the dialog is
 * built, and lists them as plain text. It hands the listener the stored text of the reply tapped.
 * The Cancel button and a cancel by back or an outside touch both go through cancelled(), which
 * reports to the listener only when one is set.
 */
package core.mail.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * Lists the preset replies; the one tapped goes to the listener, as does Cancel.
 */
public class CannedResponseDialog extends DialogFragment {

    public interface Listener {
        void onCannedResult(DialogFragment dialog, String result);

        void onCannedCancel(DialogFragment dialog);
    }

    private Listener listener;

    public static CannedResponseDialog newInstance(Listener listener) {
        CannedResponseDialog dialog = new CannedResponseDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> replies = new ArrayList<>();
        // The cursor closes when the block ends; a null cursor simply leaves the list empty.
        try (Cursor c = requireActivity().getContentResolver().query(AliasStore.PRESET_REPLIES_URI,
                null, null, null, "_id ASC")) {
            while (c != null && c.moveToNext()) {
                replies.add(c.getString(c.getColumnIndex("message")));
            }
        }
        String[] shown = new String[replies.size()];
        for (int i = 0; i < shown.length; i++) {
            // Jsoup drops the markup for display only, so "<b>Yes</b>" shows as "Yes", while the
            // tap handler below still passes the listener the stored string from replies.
            shown[i] = Jsoup.parse(replies.get(i)).text();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(Strings.preset_replies)
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled());
        // With no replies a message takes the place of the list, and Cancel is the only button
        // left.
        if (shown.length == 0) {
            builder.setMessage(Strings.preset_replies_empty);
        } else {
            // which is the row index, and it picks from replies, which holds the same rows in the
            // same order as shown.
            builder.setItems(shown, (d, which) -> {
                if (listener != null) {
                    listener.onCannedResult(this, replies.get(which));
                }
            });
        }
        return builder.create();
    }

    private void cancelled() {
        if (listener != null) {
            listener.onCannedCancel(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled();
    }
}
