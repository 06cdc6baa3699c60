/*
 * A checkable row that inflates Layouts.row_history into itself at construction, while
 * CheckableRow supplies the checked state and background.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

public class HistoryRow extends CheckableRow {

    public HistoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater).inflate(Layouts.row_history, this);
    }

}
