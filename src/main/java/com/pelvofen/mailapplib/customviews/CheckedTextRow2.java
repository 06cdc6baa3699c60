/*
 * A checkable row filled by inflating Layouts.row_text2 into itself at construction; checked state
 * and its background colour come from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

public class CheckedTextRow2 extends CheckableRow {

    public CheckedTextRow2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater).inflate(Layouts.row_text2, this);
    }
}
