/*
 * A checkable row whose children come from inflating Layouts.row_text_secondary into itself in the
 * constructor; CheckableRow handles checked state and background.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

public class CheckedSecondaryTextRow extends CheckableRow {

    public CheckedSecondaryTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Layouts.row_text_secondary, this);
    }
}
