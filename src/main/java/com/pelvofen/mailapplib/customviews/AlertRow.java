/*
 * A checkable row that builds its content by inflating Layouts.row_alert into itself, so checking
 * still recolours the whole row through CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

public class AlertRow extends CheckableRow {

    public AlertRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // requireNonNull throws a NullPointerException here if the inflater service is missing,
        // instead of failing later.
        Objects.requireNonNull(inflater).inflate(Layouts.row_alert, this);
    }

}
