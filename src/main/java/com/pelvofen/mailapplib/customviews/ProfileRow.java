/*
 * A checkable row whose content is inflated from Layouts.row_profile into itself in the
 * constructor, with checked state and background colouring inherited from CheckableRow.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

/**
 * Custom checkable row for profiles
 */

public class ProfileRow extends CheckableRow {

    public ProfileRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater).inflate(Layouts.row_profile, this);
    }
}
