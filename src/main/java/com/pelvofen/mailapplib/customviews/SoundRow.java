/*
 * A checkable row that inflates Layouts.row_icon_text into itself at construction, while
 * CheckableRow supplies the checked state and background.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

public class SoundRow extends CheckableRow {

    public SoundRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater).inflate(Layouts.row_icon_text, this);
    }

}
