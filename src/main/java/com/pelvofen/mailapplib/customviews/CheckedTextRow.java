/*
 * A checkable row filled by inflating Layouts.row_text into itself at construction; checked state
 * and its background colour come from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

/**
 * Checkable row with the row_text layout
 */

public class CheckedTextRow extends CheckableRow {

    public CheckedTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Layouts.row_text, this);
    }
}
