/*
 * A CheckableRow that can be inflated from layout XML with a context and attributes; it adds no
 * behaviour of its own.
 */
package com.pelnozo.voicemail.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvofen.mailapplib.customviews.CheckableRow;

/**
 * A row of the alias list: an alias and its phone number, which can be checked.
 */
public class AliasRow extends CheckableRow {

    public AliasRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
