/*
 * Builds a form in code with one view per FIELDS entry, filled from the values in the arguments.
 * handleBackPressed writes the edited values back to the settings row named by the "id" argument.
 * The fields array holds the views at the same index as FIELDS, and both loops depend on that
 * order. So does Arrays.tts_fields, which supplies each field's label by index and must have at
 * least as many entries as FIELDS. Switches are stored as 1 or 0, numbers as ints and texts as
 * strings.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.mail.app.Arrays;
import core.mail.app.provider.AliasStore;

/**
 * Edits the speech texts and switches of the settings row that the arguments carry ("id" and
 * the tts_* values); Back writes them to that row.
 */
public class TtsFragment extends Fragment {
    /** Argument key, settings column, and the kind of field: text, switch or number. */
    private static final String[][] FIELDS = {
            {"tts_before", "ttsBefore", "text"}, {"tts_read_sender", "ttsReadSender", "switch"},
            {"tts_pre_sender", "ttsPreSender", "text"}, {"tts_read_subject", "ttsReadSubject", "switch"},
            {"tts_pre_subjecct", "ttsPreSubjecct", "text"}, {"tts_read_body", "ttsReadBody", "switch"},
            {"tts_pre_body", "ttsPreBody", "text"}, {"tts_body_n", "ttsBodyN", "number"},
            {"tts_after", "ttsAfter", "text"}, {"tts_speed", "ttsSpeed", "number"},
            {"tts_pauses", "ttsPauses", "switch"}, {"tts_pitch", "ttsPitch", "number"}};

    /**
     * Index i matches FIELDS[i]. CheckBox is a TextView, so one array can hold both kinds of view.
     */
    private final TextView[] fields = new TextView[FIELDS.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments act as an empty Bundle: switches start unchecked, numbers start at 0
        // and texts start empty.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String[] labels = getResources().getStringArray(Arrays.tts_fields);
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < FIELDS.length; i++) {
            String kind = FIELDS[i][2];
            if (kind.equals("switch")) {
                CheckBox box = new CheckBox(getActivity());
                // Only the value 1 checks the box; any other int leaves it unchecked.
                box.setChecked(args.getInt(FIELDS[i][0]) == 1);
                fields[i] = box;
            } else {
                EditText text = new EditText(getActivity());
                text.setHint(labels[i]);
                text.setInputType(kind.equals("number") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                // Numbers arrive as ints in the arguments and are shown as decimal text, so a
                // missing value shows as "0".
                text.setText(kind.equals("number") ? Integer.toString(args.getInt(FIELDS[i][0])) : args.getString(FIELDS[i][0]));
                fields[i] = text;
            }
            // A generated id lets the framework save and restore each view's state when the
            // fragment's views are recreated.
            fields[i].setId(View.generateViewId());
            if (kind.equals("switch")) {
                // Text fields use their label as a hint, while check boxes show it as their own
                // text.
                fields[i].setText(labels[i]);
            }
            form.addView(fields[i]);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(form);
        return scroll;
    }

    /** Stores the edited values on the settings row. */
    public void handleBackPressed() {
        // Without a row id there is no row to update, so Back writes nothing.
        String id = getArguments() == null ? null : getArguments().getString("id");
        if (id == null) {
            return;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            String kind = FIELDS[i][2];
            // For a check box this reads the label, which the switch branch ignores.
            String text = fields[i].getText().toString();
            if (kind.equals("switch")) {
                values.put(FIELDS[i][1], ((CheckBox) fields[i]).isChecked() ? 1 : 0);
            } else if (kind.equals("number")) {
                // An empty number field is stored as 0. Digits beyond int range, such as
                // 3000000000, make Integer.parseInt throw NumberFormatException.
                values.put(FIELDS[i][1], TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text));
            } else {
                values.put(FIELDS[i][1], text);
            }
        }
        // Updates only the row whose _id equals the "id" argument.
        getActivity().getContentResolver().update(AliasStore.SETTINGS_URI, values, "_id=?", new String[]{id});
    }
}
