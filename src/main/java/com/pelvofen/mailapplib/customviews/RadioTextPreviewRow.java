/*
 * A checkable row whose content is inflated from Layouts.row_radio_text_preview into itself at
 * construction; CheckableRow supplies checking and background.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import core.mail.app.Layouts;

import java.util.Objects;

public class RadioTextPreviewRow extends CheckableRow {

    public RadioTextPreviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater).inflate(Layouts.row_radio_text_preview, this);
    }
}
