/*
 * Builds an email composer screen with To and Cc token fields that autocomplete from a loaded
 * contact list, a subject, a body and an optional quoted copy of an earlier message. onCreate
 * reads the command, notification record id, account id and prefilled addresses from the fragment
 * arguments. onCreateView wires the views and starts a cursor loader, and onLoadFinished then
 * fills the subject, with a Re: or Fwd: prefix, and the earlier body from the matching
 * notification row after decrypting them. The send menu item runs SendMailTask in the background
 * with an HTML body, while the switch button hands a plain-text body to another sender and closes
 * the activity. The views are assigned only in onCreateView, so the load and send paths rely on it
 * having run first.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.mail.app.contacts.ContactStore;
import core.mail.app.log.AppLog;
import core.mail.app.contacts.ContactToken;
import core.mail.app.provider.AliasStore;
import common.util.crypto.StringCrypto;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EmailComposerFragment extends Fragment
    implements com.tokenautocomplete.TokenCompleteTextView.TokenListener<ContactToken>, androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = EmailComposerFragment.class.getName();
    /**
     * Built from the class name's hash so that onCreateLoader and onLoadFinished can recognise
     * this loader; the value may be any int, including a negative one.
     */
    private static final int LOADER_ID = EmailComposerFragment.class.getName().hashCode();

    /**
     * Read from the "cmd" argument; Bundle.getInt yields 0 when the key is absent, which
     * addSubjectPrefix treats as a reply.
     */
    private int command;
    /**
     * -1 means no record was given; it is the _id selection value in onCreateLoader and is also
     * passed to the send call.
     */
    private int notificationInfoId = -1;
    private int accountId = -1;
    /**
     * These stay null when the arguments omit "to" or "cc", and addTokens then adds nothing.
     */
    private String[] toAddresses;
    private String[] ccAddresses;

    private ContactsCompletionView toView;
    private ContactsCompletionView ccView;
    private EditText subjectView;
    private EditText bodyView;
    private EditText originalBodyView;
    private CheckBox attachBodyBox;

    private ArrayAdapter<ContactToken> recipientAdapter;

    /**
     * Non-null only when the fragment is being recreated, so onLoadFinished forces the attach box
     * on only the first time a forward is opened.
     */
    private Bundle savedState = null;
    /**
     * Non-null while a send is running; sendMail starts no second task until onPostExecute clears
     * this or the task is cancelled.
     */
    private SendMailTask sendTask = null;

    // Command 2 forwards, commands 0 and 1 reply
    private String addSubjectPrefix(String subject) {
        if (command == 2) {
            subject = "Fwd: " + subject;
        } else if (command == 0 ||
            command == 1) {
            subject = "Re: " + subject;
        }
        return subject;
    }

    private String quoteHtml(String body) {
        // Every line of the original, including the first, gets a quote mark. For example "a\nb"
        // becomes "&gt;a<BR>&gt;b", and an empty body becomes "&gt;".
        return ("&gt;" + body).replace("\n", "<BR>&gt;");
    }

    /**
     * Plain-text counterpart of quoteHtml: "a\nb" becomes ">a\n>b".
     */
    private String quotePlain(String body) {
        return (">" + body).replace("\n", "\n>");
    }

    /**
     * Returns the token emails in the field's order, and an empty array rather than null when the
     * field holds no tokens.
     */
    private String[] getAddresses(ContactsCompletionView view) {
        int size = view.getObjects().size();
        if (size <= 0)
            return new String[0];
        String[] addresses = new String[size];
        int index = 0;
        for (ContactToken token : view.getObjects()) {
            addresses[index++] = token.getEmail();
        }
        return addresses;
    }

    /**
     * In HTML mode the typed text is escaped before newlines become breaks, so "<" turns into
     * "&lt;" and cannot form a tag. For example, "Hi\nBob" with the box checked and original "x"
     * gives "Hi<BR>Bob<BR><BR>&gt;x", while plain mode gives "Hi\nBob\n\n>x".
     */
    private String buildBody(boolean asHtml) {

        String text = bodyView.getText().toString();
        if (asHtml) {
            text = TextUtils.htmlEncode(text).replace("\n", "<BR>");
        }
        if (attachBodyBox.isChecked()) {
            String origText = originalBodyView.getText().toString();
            if (asHtml) {
                text += "<BR><BR>" + quoteHtml(origText);
            } else {
                text += "\n\n" + quotePlain(origText);
            }
        }
        return text;
    }

    /**
     * The recipients, subject and body are copied now, so later edits do not change a send that is
     * already running.
     */
    private void sendMail() {
        List<String> to = new ArrayList<>();
        for (ContactToken t : toView.getObjects()) {
            Log.i(TAG, t.getEmail());
            to.add(t.getEmail());
        }
        List<String> cc = new ArrayList<>();
        for (ContactToken t : ccView.getObjects()) {
            Log.i(TAG, t.getEmail());
            cc.add(t.getEmail());
        }

        String subject = subjectView.getText().toString();
        Log.i(TAG, subject);

        String body = buildBody(true);

        // A second tap on send while a task is running is ignored.
        if (sendTask == null || sendTask.isCancelled()) {
            sendTask = new SendMailTask(getActivity(), to, cc, subject, body);
            sendTask.execute();
        }
    }

    /**
     * Each address becomes a token whose name and email are both the address. It is also added to
     * the shared adapter, so it can be suggested again in either field.
     */
    private void addTokens(ContactsCompletionView view, String[] tokens) {
        if (tokens == null)
            return;
        for (String token : tokens) {
            ContactToken t = new ContactToken(token, token);
            recipientAdapter.add(t);
            view.addObject(t);
        }
    }

    /**
     * Only the To field's tokens are written out, although both fields report their changes here.
     */
    private void logTokens() {
        StringBuilder sb = new StringBuilder();
        sb.append("Current tokens:\n");
        for (Object token: toView.getObjects()) {
            sb.append(token.toString());
            sb.append("\n");
        }
        Log.d(TAG, "updateTokenConfirmation: " + sb.toString());
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {

        Log.i(TAG, "onLoadFinished(): Finishing");

        // Other loaders and a null or empty cursor are ignored, so nothing is prefilled when no
        // row matches the id.
        if (loader.getId() != LOADER_ID || cursor == null || cursor.getCount() == 0) {
            return;
        }

        // Only the first row of the result is read.
        cursor.moveToFirst();
        try {
            // When a forward opens for the first time, checking the box also shows the original
            // body through the listener set in onCreateView.
            if (savedState == null && command == 2) {
                attachBodyBox.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stored subject and body are encrypted
        String cryptSubject = cursor.getString(cursor.getColumnIndex("data4"));
        // Each decryption has its own try, so a failed subject still lets the body load; on
        // failure, that field keeps its earlier text.
        try {
            String plainSubject = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", cryptSubject);
            String completeSubject = addSubjectPrefix(plainSubject);
            subjectView.setText(completeSubject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cryptBody = cursor.getString(cursor.getColumnIndex("data3"));
        try {
            String plainBody = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", cryptBody);
            originalBodyView.setText(plainBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenAdded(ContactToken token) {
        logTokens();
    }

    @Override
    public void onTokenRemoved(ContactToken token) {
        logTokens();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ((androidx.appcompat.app.AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(Strings.simple_email_composer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that onLoadFinished, which runs later, can tell a fresh start from a recreation.
        savedState = savedInstanceState;

        Bundle args = getArguments();
        if (args != null) {
            command = args.getInt("cmd");
            notificationInfoId = args.getInt("notification_info_id", -1);
            accountId = args.getInt("accountId", -1);
            if (args.containsKey("to"))
                toAddresses = args.getStringArray("to");
            if (args.containsKey("cc"))
                ccAddresses = args.getStringArray("cc");
        } else {
            AppLog.error(TAG, "Email composer called with no arguments");
        }

        // Without this, onCreateOptionsMenu is not called and the send item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onPause() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Menus.fragment_email_compose, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");

        // Inflated without a parent, so layout parameters from the root element's XML are not
        // applied.
        View v = inflater.inflate(Layouts.fragment_email_compose, null);

        // The contacts are loaded before getContacts reads them for the adapter.
        ContactStore.load();

        List<ContactToken> contacts = ContactStore.getContacts();
        // One adapter serves both fields, so a suggestion added from either field's prefill is
        // offered in both.
        recipientAdapter = new com.tokenautocomplete.FilteredArrayAdapter<ContactToken>(getActivity(),
            Layouts.person_layout, contacts) {

            @Override
            protected boolean keepObject(ContactToken token, String constraint) {
                // Case-insensitive prefix match on name or email: "bo" keeps "Bob" and "bob@x" but
                // not "Jim Bob", whose name starts with "jim".
                String lower = constraint.toLowerCase();
                return token.getName().toLowerCase().startsWith(lower) ||
                    token.getEmail().toLowerCase().startsWith(lower);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row view is reused and only inflated when none is given.
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = Objects.requireNonNull(inflater).inflate(Layouts.person_layout, parent,
                        false);
                }

                ContactToken token = getItem(position);
                if (token != null) {
                    TextView name = (TextView) view.findViewById(Ids.name);
                    name.setText(token.getName());

                    TextView email = (TextView) view.findViewById(Ids.email);
                    email.setText(token.getEmail());
                }

                return view;
            }
        };

        toView = (ContactsCompletionView) v.findViewById(Ids.edt_to);
        toView.setAdapter(recipientAdapter);
        toView.setTokenListener(this);
        toView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
        toView.setPrefix("To: ");
        // Prefilled tokens are added after the adapter and listener are set, so each one triggers
        // a token log.
        addTokens(toView, toAddresses);

        ccView = (ContactsCompletionView) v.findViewById(Ids.edt_cc);
        ccView.setAdapter(recipientAdapter);
        ccView.setTokenListener(this);
        ccView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
        ccView.setPrefix("Cc: ");
        addTokens(ccView, ccAddresses);

        subjectView = (EditText) v.findViewById(Ids.edt_subject);

        bodyView = (EditText) v.findViewById(Ids.edt_body);
        originalBodyView = (EditText) v.findViewById(Ids.edt_original_body);
        attachBodyBox = (CheckBox) v.findViewById(Ids.chk_attach_body);
        // The listener fires only on later changes to the box, including the check made in
        // onLoadFinished.
        attachBodyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                   originalBodyView.setVisibility(View.VISIBLE);
                } else {
                   originalBodyView.setVisibility(View.GONE);
                }
            }
        });

        Button btnClose = (Button) v.findViewById(Ids.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "Email Viewer: Closing email viewer");
                // Closes the screen without sending anything.
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        Button btnSwitchToApp = (Button) v.findViewById(Ids.btn_switch_to_app);
        btnSwitchToApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] toAddresses = getAddresses(toView);
                String[] ccAddresses = getAddresses(ccView);
                String subject = subjectView.getText().toString();
                // A plain-text body is built here for the other sender, and the activity finishes
                // right after the hand-off, whatever its outcome.
                String body = buildBody(false);
                PebbleActions.sendEmail(getActivity(), toAddresses, ccAddresses,
                    subject, body);
                Objects.requireNonNull(getActivity()).finish();
            }

        });

        // The loader is started here because onLoadFinished writes into views that exist only
        // after inflation.
        Objects.requireNonNull(getActivity()).getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        return v;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.i(TAG, "onCreateLoader: Loading");

        androidx.loader.content.Loader<Cursor> loader = null;
        // Any other id yields a null loader.
        if (id == LOADER_ID) {
            // Selects the notification row whose _id equals notificationInfoId.
            loader = new androidx.loader.content.CursorLoader(Objects.requireNonNull(getActivity()),
                AliasStore.NOTIFICATION_INFO_URI, null,
                "_id=?",
                new String[] { Integer.toString(notificationInfoId) }, null
            );
        }

        return loader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a warning is logged; the task keeps running, and onPostExecute checks whether the
        // activity is still usable.
        if (sendTask != null && !sendTask.isCancelled()) {
            AppLog.warn(TAG, "Exiting activity before send mail task complete");
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.menu_send) {
            sendMail();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the recipients, subject and body captured when send was tapped, and runs the send off
     * the main thread between the progress dialog's show and dismiss.
     */
    private class SendMailTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private final List<String> toList;
        private final List<String> ccList;
        private final String subject;
        private final String body;
        private boolean sent;
        ProgressDialog progressDialog;

        SendMailTask(Context context, List<String> toList, List<String> ccList, String subject, String body) {
            this.context = context;
            this.toList = toList;
            this.ccList = ccList;
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The account id is passed as text, so the default -1 is sent as "-1".
            sent = PebbleActions.sendMessage(
                context, null, Integer.toString(accountId), toList, ccList, subject, body,
                notificationInfoId
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Once the fragment has left its activity, or finishing has begun, the dialog and the
            // toasts are skipped.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // onPreExecute always creates the dialog before this runs, because both run on the
            // main thread around the background work.
            progressDialog.dismiss();

            // A failed send keeps the composer open, so the message can be sent again.
            if (sent) {
                UiUtils.showToast(context, getString(Strings.sent), 0);
                getActivity().finish();
            } else {
                UiUtils.showToast(context, getString(Strings.failed), 0);
            }
            // Clearing the task after a failure lets the send item start a new attempt.
            sendTask = null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is bound to the hosting activity, which is why onPostExecute checks that
            // the activity is still present before dismissing it.
            progressDialog = new ProgressDialog(EmailComposerFragment.this.getActivity());
            progressDialog.setMessage("Sending");
            progressDialog.show();
        }

    }

}
