/*
 * Turns a LinearLayout into a Checkable list row that keeps a checked flag and shows it as the
 * background colour. setChecked and toggle both change the flag first and then repaint, so the
 * colour matches isChecked after either call.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import core.mail.app.PebbleActions;

/**
 * Custom row which can be checked.
 */

public class CheckableRow extends LinearLayout implements Checkable {

    /**
     * Starts false, but the background is not repainted until setChecked or toggle is first
     * called.
     */
    private boolean checked = false;

    public CheckableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unchecked rows go transparent so the parent's background shows through.
     */
    private void updateBackground(boolean checked) {
        if (checked) {
            this.setBackgroundColor(PebbleActions.getCheckedColor(getContext()));
        } else {
            this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground(this.checked);
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        updateBackground(checked);
    }
}
