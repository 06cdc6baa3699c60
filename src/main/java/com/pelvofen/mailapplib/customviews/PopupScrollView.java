/*
 * A ScrollView subclass with no added behaviour; it only forwards the XML constructor.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PopupScrollView extends ScrollView {

    public PopupScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
