package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.contacts.ContactToken;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.Objects;

public class ContactsCompletionView extends TokenCompleteTextView<ContactToken> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the (incomplete) text that the user enters can not be matched
     * to an existing ContactToken object.
     * It is used here to provide a non-null object.
     */
    @Override

    protected ContactToken defaultObject(String completionText) {
       //Stupid simple example of guessing if we have an email or not
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new ContactToken(completionText, completionText.replace(" ", "") + "@example.com");
        } else {
            return new ContactToken(completionText.substring(0, index), completionText);
        }
    }

    @Override
    protected View getViewForObject(ContactToken object) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent only supplies layout params; the token view is returned unattached.
        LinearLayout view = (LinearLayout) Objects.requireNonNull(l).inflate(Layouts.contact_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(Ids.name)).setText(object.getName());
        return view;

    }
}
