package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.mail.app.Drawables;
import core.mail.app.Ids;

/**
 * Token items are editable text
 * We want a 'close X' when the item is selected
 * This extends the LinearLayout to respond to the selection change
 */

public class TokenLayout extends LinearLayout {
    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Needs a child with id Ids.name. The close_x icon shows at the name's right only while
        // selected; deselecting clears every compound drawable.
        TextView nameView = findViewById(Ids.name);
        if (selected) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawables.close_x, 0);
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

}
