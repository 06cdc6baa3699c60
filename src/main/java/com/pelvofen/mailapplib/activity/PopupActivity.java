/*
 * Shows a popup window in one of two modes, chosen by the intent. With a PopupStyle in popup_style
 * it is a preview: sample texts come from the extras, that style is drawn, and every button closes
 * it. Otherwise showNotification reads and decrypts the notification row and stores its accountId,
 * and applyFormat loads the first popup format and passes it to draw. The buttons then open
 * ReplyActivity or EmailViewerActivity with the ids found. draw is the one styling path for both
 * modes.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import common.util.crypto.StringCrypto;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.data.PopupFormats;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import com.pelvofen.mailapplib.fragment.PopupEditorFragment;

/**
 * The new-mail popup: the sender, subject and text of the notification given by
 * "notification_info_id", drawn in the first popup format's style, with buttons to reply,
 * dismiss and open the mail; or, given a style in "popup_style", a sample of that style.
 */
public class PopupActivity extends AppCompatActivity {
    private static final String TAG = PopupActivity.class.getName();

    /**
     * Read from the intent and used both for the row query and for the reply and open intents.
     */
    private int notificationInfoId;
    /**
     * Set by showNotification from the row and passed to EmailViewerActivity; it stays 0 until
     * that runs.
     */
    private int accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because a window feature must be
        // requested before the content is set.
        supportRequestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_popup);
        notificationInfoId = getIntent().getIntExtra("notification_info_id", -1);
        PopupEditorFragment.PopupStyle sample = getIntent().getParcelableExtra("popup_style");
        // A present style takes priority, and notification_info_id is then not used.
        if (sample != null) {
            // A preview of a style being edited: the sample texts, and every button closes it.
            setText(Ids.txt_sender, getIntent().getStringExtra("sender"));
            setText(Ids.txt_subject, getIntent().getStringExtra("subject"));
            setText(Ids.txt_message, getIntent().getStringExtra("message"));
            draw(sample);
            findViewById(Ids.btn_reply).setOnClickListener(v -> finish());
            findViewById(Ids.btn_dismiss).setOnClickListener(v -> finish());
            findViewById(Ids.btn_open).setOnClickListener(v -> finish());
            return;
        }
        // A missing row, or a failure in reading or decrypting it, closes the popup before
        // anything else is set up.
        if (!showNotification()) {
            finish();
            return;
        }
        // Runs only after the texts are set.
        applyFormat();
        // Reply leaves the popup open behind ReplyActivity, whereas Open finishes it after
        // launching the viewer.
        findViewById(Ids.btn_reply).setOnClickListener(v -> {
            Intent intent = new Intent(this, ReplyActivity.class);
            intent.putExtra("notification_info_id", notificationInfoId);
            startActivity(intent);
        });
        findViewById(Ids.btn_dismiss).setOnClickListener(v -> finish());
        findViewById(Ids.btn_open).setOnClickListener(v -> {
            Intent intent = new Intent(this, EmailViewerActivity.class);
            intent.putExtra("notification_info_id", notificationInfoId);
            intent.putExtra("account_id", accountId);
            startActivity(intent);
            finish();
        });
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Queries the notification row by _id and fills the three texts, taking the subject from data4
     * and the message from data3. Both are decrypted with the same key string AccountEditActivity
     * uses. Returns false on no row or on any exception, and the caller then finishes.
     */
    private boolean showNotification() {
        try (Cursor c = getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, "_id=?",
                new String[]{Integer.toString(notificationInfoId)}, null)) {
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            accountId = c.getInt(c.getColumnIndex("accountId"));
            setText(Ids.txt_sender, c.getString(c.getColumnIndex("senderName")));
            setText(Ids.txt_subject, StringCrypto.decrypt(this, "ENCRYPTION_KEY_PLACEHOLDER",
                    c.getString(c.getColumnIndex("data4"))));
            setText(Ids.txt_message, StringCrypto.decrypt(this, "ENCRYPTION_KEY_PLACEHOLDER",
                    c.getString(c.getColumnIndex("data3"))));
            return true;
        } catch (Exception e) {
            AppLog.error(TAG, "can't show notification: " + e);
            return false;
        }
    }

    /** Text sizes 0, 1, 2, 3 are 12, 16, 20 and 24 sp. */
    private void style(int id, int color, int size) {
        // For example, size 2 gives 12 + 8 = 20 sp, and sizes outside 0 to 3 follow the same line,
        // so 4 would give 28 sp.
        TextView view = findViewById(id);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + 4 * size);
    }

    /** Draws the popup in the first popup format. */
    private void applyFormat() {
        // Sorting by _id ascending makes the lowest-_id row the one used; any later rows are
        // ignored.
        try (Cursor c = getContentResolver().query(PopupFormats.CONTENT_URI, null, null, null, "_id ASC")) {
            if (c == null || !c.moveToFirst()) {
                // With no format row, the popup keeps the look given by its layout.
                return;
            }
            // Each column is copied onto a PopupStyle so that a stored format and a preview share
            // draw; corners is stored as 1 for rounded.
            PopupEditorFragment.PopupStyle style = new PopupEditorFragment.PopupStyle();
            style.bgTransparency = c.getInt(c.getColumnIndex("bg_transparency"));
            style.roundedCorners = c.getInt(c.getColumnIndex("corners")) == 1;
            style.dividerColor = c.getInt(c.getColumnIndex("separator_color"));
            style.titleTextColor = c.getInt(c.getColumnIndex("sender_text_color"));
            style.titleTextSize = c.getInt(c.getColumnIndex("sender_text_size"));
            style.subjectTextColor = c.getInt(c.getColumnIndex("subject_text_color"));
            style.subjectTextSize = c.getInt(c.getColumnIndex("subject_text_size"));
            style.messageTextColor = c.getInt(c.getColumnIndex("message_text_color"));
            style.messageTextSize = c.getInt(c.getColumnIndex("message_text_size"));
            style.buttonRowStyle = c.getInt(c.getColumnIndex("button_row_style"));
            style.buttonStyle = c.getInt(c.getColumnIndex("button_style"));
            style.buttonColor = c.getInt(c.getColumnIndex("button_color"));
            style.buttonTextColor = c.getInt(c.getColumnIndex("button_text_color"));
            draw(style);
        }
    }

    /**
     * Draws the popup in a style: a background as opaque as its transparency allows, rounded or
     * square, the divider and text colours and sizes, and the buttons side by side (row style 0)
     * or stacked, filled (button style 0) or as coloured text, the left one left out in style 2.
     */
    private void draw(PopupEditorFragment.PopupStyle style) {
        GradientDrawable background = new GradientDrawable();
        // Alpha is 255 minus the transparency, so 55 gives 200. The colour channels are fixed, and
        // only the opacity comes from the style.
        background.setColor(Color.argb(255 - style.bgTransparency, 0x26, 0x32, 0x38));
        float density = getResources().getDisplayMetrics().density;
        // 12 density-independent pixels, which is 24 px at density 2; square corners use 0.
        background.setCornerRadius(style.roundedCorners ? 12 * density : 0);
        findViewById(Ids.lyt_popup).setBackground(background);
        findViewById(Ids.divider).setBackgroundColor(style.dividerColor);
        style(Ids.txt_sender, style.titleTextColor, style.titleTextSize);
        style(Ids.txt_subject, style.subjectTextColor, style.subjectTextSize);
        style(Ids.txt_message, style.messageTextColor, style.messageTextSize);
        LinearLayout buttons = findViewById(Ids.lyt_buttons);
        boolean sideBySide = style.buttonRowStyle == 0;
        buttons.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        boolean filled = style.buttonStyle == 0;
        // Every child of lyt_buttons is cast to Button, so that layout must hold only Buttons.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Side by side, each button gets width 0 and weight 1, so three buttons share the row
            // in thirds; stacked, each spans the full width.
            button.setLayoutParams(sideBySide
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Unfilled styles get a transparent background and use buttonColor for the text
            // instead.
            button.setBackgroundColor(filled ? style.buttonColor : Color.TRANSPARENT);
            button.setTextColor(filled ? style.buttonTextColor : style.buttonColor);
        }
        // Style 2 also counts as unfilled in the loop above, and it hides only the first child of
        // the button row.
        buttons.getChildAt(0).setVisibility(style.buttonStyle == 2 ? View.GONE : View.VISIBLE);
    }
}
