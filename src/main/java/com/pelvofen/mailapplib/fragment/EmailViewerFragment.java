/*
 * Shows one stored email notification and lets the user reply, reply to all, or forward it. Two
 * cursor loaders feed it: one fetches the notification row by id, the other the account row. When
 * the notification row arrives, the fragment decrypts the subject and body and fills the sender,
 * date and body views. It also starts a background contact-photo lookup and, if no account id came
 * in, reads one from the row and starts the account loader. Each action either opens the in-app
 * composer with ids in a Bundle or passes a decrypted subject and body to a PebbleActions compose
 * call; a preference, the platform level and the account's server type decide which. The menu
 * actions read the cursors the loaders filled, so they rely on loading having finished first.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import core.mail.app.AppConstants;
import core.mail.app.Drawables;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;
import core.mail.app.log.AppLog;
import common.util.crypto.StringCrypto;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.EmailComposeActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.ocpsoft.pretty.time.PrettyTime;

/**
 * Acts as the callback for both of its loaders; onCreateLoader and onLoadFinished tell them apart
 * only by loader id.
 */
public class EmailViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = EmailViewerFragment.class.getName();

    /**
     * Both ids come from the class name's hash, and the +1 keeps the account loader's id distinct
     * from the notification loader's within the same LoaderManager.
     */
    private static final int NOTIFICATION_LOADER_ID = EmailViewerFragment.class.getName().hashCode();
    private static final int ACCOUNT_LOADER_ID = EmailViewerFragment.class.getName().hashCode() + 1;
    /**
     * Read from the fragment arguments with -1 as the default; accountId can later be replaced by
     * the value stored in the notification row.
     */
    private int notificationInfoId;
    private int accountId;
    /**
     * Holds the loader's notification cursor, and stays null until a non-empty result arrives,
     * which is what the reply guards test.
     */
    private Cursor notificationCursor;
    /**
     * Set when the account loader finishes; it may be null or empty, and each reader checks for
     * that before use.
     */
    private Cursor accountCursor;
    private final PrettyTime prettyTime = new PrettyTime();
    private ImageView senderPhoto;
    private View rootView;
    /**
     * Makes initLoaders run its body once, although both onCreate and onActivityCreated call it.
     */
    private boolean loadersStarted;
    private WebView bodyWebView;
    private CheckBox useSimpleComposerBox;
    private SharedPreferences preferences;

    /**
     * Prefixes ">" to every line, so "hi\nthere" becomes ">hi\n>there".
     */
    private String quoteText(String original) {
        return (">" + original).replace("\n", "\n>");
    }

    private boolean isSimpleComposerSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
                !isExchangeAccount();
    }

    private void sendReply(String[] toAddresses, String[] ccAddresses) {
        AppLog.v(TAG, "Email Viewer: reply");
        // A null array counts as zero recipients, so a single reply-to address with null cc gives
        // 1, and one to plus two cc gives 3.
        int numRecipients = ((toAddresses == null) ? 0 : toAddresses.length)
                + ((ccAddresses == null) ? 0 : ccAddresses.length);
        if (useSimpleComposer()) {
            Bundle bundle = new Bundle();
            // The command is 0 for exactly one recipient and 1 for any other count; forward uses
            // 2.
            bundle.putInt("cmd", (numRecipients == 1) ? 0 : 1);
            bundle.putInt("notification_info_id", notificationInfoId);
            bundle.putInt("accountId", accountId);
            bundle.putStringArray("to", toAddresses);
            bundle.putStringArray("cc", ccAddresses);
            UiUtils.startActivityWithExtras(getActivity(), EmailComposeActivity.class, bundle);
        } else {
            try {
                // Column data4 holds the encrypted subject; an empty value skips decryption and is
                // used as it is.
                int colIndex = notificationCursor.getColumnIndex("data4");
                String cryptSubject = notificationCursor.getString(colIndex);
                String originalSubject;
                if (!TextUtils.isEmpty(cryptSubject)) {
                    originalSubject = StringCrypto.decrypt(getActivity(),
                            "ENCRYPTION_KEY_PLACEHOLDER", cryptSubject);
                } else {
                    originalSubject = cryptSubject;
                }
                PebbleActions.composeReply(getActivity(), toAddresses, ccAddresses, "Re: " + originalSubject, "");
            } catch (Exception e) {
                AppLog.error(TAG, "Unable to open reply compose intent: " + e.getMessage());
            }
        }
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows; matching rows
     * keep their cursor order.
     */
    private List<String> getAddressesOfType(Cursor cursor, int addressType) {
        List<String> addressList = new ArrayList<>();
        if (cursor != null && cursor.getCount() != 0) {
            // Rewinding to before the first row is needed because the same cursor is scanned once
            // per address type, and the second scan would otherwise start at the end.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("addressType"))
                        == addressType) {
                    String addr = cursor.getString(cursor.getColumnIndex("address"));
                    addressList.add(addr);
                }
            }
        }
        return addressList;
    }

    private void closeViewer() {
        getActivity().finish();
    }

    /**
     * Unlike reply, forward passes no addresses to the in-app composer, only the command and the
     * two ids.
     */
    private void forward() {
        AppLog.v(TAG, "Email Viewer: forward");
        if (useSimpleComposer()) {
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", 2);
            bundle.putInt("notification_info_id", notificationInfoId);
            bundle.putInt("accountId", accountId);
            UiUtils.startActivityWithExtras(getActivity(), EmailComposeActivity.class, bundle);
        } else {
            try {
                String cryptSubject =
                        notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
                Context context = getActivity();
                String crypt = "ENCRYPTION_KEY_PLACEHOLDER";
                String originalSubject =
                        cryptSubject;
                if (!TextUtils.isEmpty(originalSubject)) {
                    originalSubject = StringCrypto.decrypt(getActivity(), crypt, originalSubject);
                }
                // Column data3 holds the encrypted body; it is decrypted, then quoted line by line
                // for the forward text.
                String cryptBody = notificationCursor.getString(notificationCursor.getColumnIndex("data3"));
                String originalBody;
                originalBody = !TextUtils.isEmpty(cryptBody) ? StringCrypto.decrypt(getActivity(), crypt, cryptBody) : cryptBody;
                PebbleActions.composeForward(getActivity(), "", "Fwd: " + originalSubject, quoteText(originalBody));
            } catch (Exception e) {
                AppLog.error(TAG, "Unable to open forward compose intent: " + e.getMessage());
            }
        }
    }

    /**
     * Only the first account row is read; a serverType of 3 gives true, while a missing cursor, an
     * empty result or a read error gives false.
     */
    private boolean isExchangeAccount() {
        boolean result = false;
        if (accountCursor != null && accountCursor.getCount() != 0) {
            accountCursor.moveToFirst();
            try {
                int serverType = accountCursor.getInt(accountCursor.getColumnIndex("serverType"));
                if (serverType == 3) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * All three gates must pass: the build flag, the platform and account check, and the
     * preference, which counts as on when never set.
     */
    private boolean useSimpleComposer() {
        if (!AppConstants.simpleComposerAvailable) {
            return false;
        }
        if (!isSimpleComposerSupported()) {
            return false;
        }
        return preferences.getBoolean("use_simple_composer", true);
    }

    private void replyToSender() {
        // Without a notification row there is no one to answer.
        if (notificationCursor == null) return;
        // The single reply-to address becomes the only recipient, so the in-app composer gets
        // command 0.
        String replyTo = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
        String[] toAddresses = new String[]{replyTo};
        String[] ccAddresses = null;
        sendReply(toAddresses, ccAddresses);
    }

    /**
     * The task itself finishes the activity after sending, which is why the menu handler does not
     * finish it for reply-all.
     */
    private void replyAll() {
        if (notificationCursor == null) return;
        new ReplyRecipientsTask(notificationInfoId).execute();
    }

    /**
     * onCreateView reads preferences, so this must have run with a non-null activity before the
     * view is created.
     */
    private void initLoaders(Activity activity) {
        if (!loadersStarted && activity != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            loaderManager.initLoader(NOTIFICATION_LOADER_ID, null, this);
            // With no account id yet, the account loader is started later in onLoadFinished, once
            // the id has been read from the notification row.
            if (accountId > -1) {
                loaderManager.initLoader(ACCOUNT_LOADER_ID, null, this);
            }
            loadersStarted = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers the case where the activity was still null during onCreate; loadersStarted stops
        // a second start.
        initLoaders(getActivity());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.simple_email_viewer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two ids use different argument keys: notification_info_id and account_id.
        notificationInfoId = getArguments().getInt("notification_info_id", -1);
        accountId = getArguments().getInt("account_id", -1);
        setHasOptionsMenu(true);
        initLoaders(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Menus.fragment_email_viewer, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(Layouts.fragment_email_viewer, null);
        senderPhoto = (ImageView) rootView.findViewById(Ids.img_icon);
        bodyWebView = (WebView) rootView.findViewById(Ids.wbv);
        useSimpleComposerBox = (CheckBox) rootView.findViewById(Ids.chk_use_app_reply_forward);
        // The listener is attached before setChecked, so restoring the stored value can fire it,
        // which only writes back the value just read.
        if (AppConstants.simpleComposerAvailable) {
            boolean useSimpleComposer = preferences.getBoolean("use_simple_composer", true);
            useSimpleComposerBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.edit().putBoolean("use_simple_composer", isChecked).apply();
                }
            });
            useSimpleComposerBox.setChecked(useSimpleComposer);
        } else {
            // Hidden when the build flag is off; useSimpleComposer returns false in that case
            // anyway.
            useSimpleComposerBox.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Each loader selects one row whose _id equals the matching field; any other loader id
        // gets no loader.
        if (loaderId == NOTIFICATION_LOADER_ID) {
            return new CursorLoader(getActivity(), AliasStore.NOTIFICATION_INFO_URI,
                    null, "_id=?",
                    new String[]{Integer.toString(notificationInfoId)}, null);
        } else if (loaderId == ACCOUNT_LOADER_ID) {
            return new CursorLoader(getActivity(), AliasStore.ACCOUNTS_URI,
                    null, "_id=?",
                    new String[]{Integer.toString(accountId)}, null);
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the displayed bitmap; this relies on onCreateView having set senderPhoto.
        senderPhoto.setImageBitmap(null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing is cleared on reset; the cursor fields keep their last values.
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeViewer();
            return true;
        } else if (itemId == Ids.menu_reply) {
            // Reply and forward finish the viewer right after handing off, whatever the outcome of
            // the hand-off.
            replyToSender();
            getActivity().finish();
            return true;
        } else if (itemId == Ids.menu_reply_all) {
            replyAll();
            return true;
        } else if (itemId == Ids.menu_forward) {
            forward();
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int loaderId = loader.getId();
        if (loaderId == NOTIFICATION_LOADER_ID) {
            if (cursor != null) {
                // An empty result returns before notificationCursor is assigned, so it stays null,
                // and reply and reply-all then do nothing.
                if (cursor.getCount() == 0) {
                    AppLog.warn(TAG, "Notification Cursor is empty");
                    bodyWebView.loadData("No data", "text/html", "UTF-8");
                    return;
                }
                notificationCursor = cursor;
                notificationCursor.moveToFirst();
                // Both the -1 default and 0 count as unknown; the row's accountId then becomes the
                // id and starts the account loader.
                if (accountId <= 0) {
                    accountId = notificationCursor.getInt(notificationCursor.getColumnIndex("accountId"));
                    getActivity().getSupportLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, this);
                }
                // Started only after notificationCursor is assigned, because the task reads the
                // reply-to address from it.
                new ContactPhotoTask().execute();

                String senderName;
                int colIndex = notificationCursor.getColumnIndex("senderName");
                senderName = notificationCursor.getString(colIndex);
                ((TextView) rootView.findViewById(Ids.txt_sender)).setText(senderName);

                String subject, cryptSubject;
                colIndex = notificationCursor.getColumnIndex("data4");
                cryptSubject = notificationCursor.getString(colIndex);
                try {
                    // If decryption fails, the error is printed and the subject view keeps
                    // whatever it showed before.
                    subject = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", cryptSubject);
                    ((TextView) rootView.findViewById(Ids.txt_subject)).setText(subject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                colIndex = notificationCursor.getColumnIndex("date");
                String cryptDate = notificationCursor.getString(colIndex);
                // The date column is text holding milliseconds since the epoch; PrettyTime turns
                // it into a relative phrase such as "3 hours ago".
                Date date = new Date(Long.parseLong(cryptDate));
                String datePretty = prettyTime.format(date);
                ((TextView) rootView.findViewById(Ids.txt_date)).setText(datePretty);

                String body, cryptBody;
                colIndex = notificationCursor.getColumnIndex("body");
                cryptBody = notificationCursor.getString(colIndex);
                try {
                    body = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", cryptBody);
                    // The decrypted body is shown as HTML; on failure the web view is left
                    // unchanged.
                    bodyWebView.loadData(body, "text/html", "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Button closeBtn = (Button) rootView.findViewById(Ids.btn_close);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.v(TAG, "Email Viewer: Closing email viewer");
                        getActivity().finish();
                    }
                });

                Button openMainAppBtn = (Button) rootView.findViewById(Ids.btn_open_app);
                openMainAppBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.v(TAG, "Email Viewer: Opening user's main email app");
                        String secondaryClientPackageName;
                        // The package name is read only when the account cursor has exactly one
                        // row; otherwise "None" is passed.
                        if (accountCursor == null || accountCursor.getCount() != 1) {
                            secondaryClientPackageName = "None";
                        } else {
                            accountCursor.moveToFirst();
                            secondaryClientPackageName = accountCursor.getString(accountCursor.getColumnIndex("secondaryClientPackageName"));
                        }
                        PebbleActions.openMainEmailApp(getActivity(), accountId, secondaryClientPackageName, notificationInfoId, true);
                    }
                });
            }
        } else if (loaderId == ACCOUNT_LOADER_ID) {
            // The checkbox can only be hidden here, because support depends on the server type,
            // known only once the account row is in.
            accountCursor = cursor;
            if (!isSimpleComposerSupported()) {
                useSimpleComposerBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {}

    /**
     * Gathers reply-all recipients off the main thread, then filters and sends them on the main
     * thread, and finishes the viewer.
     */
    private class ReplyRecipientsTask extends AsyncTask<Void, Void, Void> {

        private final int notificationId;
        private List<String> toAddresses, ccAddresses;

        ReplyRecipientsTask(int notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * Expects accountCursor already on its first row; prefers the decrypted emailAddress,
         * falls back to userName, and returns an empty string when decryption fails.
         */
        private String getSenderIdentity() {
            String senderIdentity;
            String eAddrCrypt = accountCursor.getString(
                    accountCursor.getColumnIndex("emailAddress"));
            if (!TextUtils.isEmpty(eAddrCrypt)) {
                try {
                    senderIdentity = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", eAddrCrypt);
                } catch (Exception e) {
                    return "";
                }
            } else {
                // An empty userName is returned as it is, and removeAddressMatching then skips
                // filtering.
                senderIdentity = accountCursor.getString(
                        accountCursor.getColumnIndex("userName"));
                if (!TextUtils.isEmpty(senderIdentity)) {
                    try {
                        senderIdentity = StringCrypto.decrypt(getActivity(), "ENCRYPTION_KEY_PLACEHOLDER", senderIdentity);
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
            return senderIdentity;
        }

        /**
         * Comparison uses lower-cased copies, but the list keeps its original strings; a null list
         * stays null and an empty identity leaves the list untouched.
         */
        private List<String> removeAddressMatching(List<String> addressList, String senderIdentity) {
            if (addressList == null) {
                return null;
            }
            if (TextUtils.isEmpty(senderIdentity)) {
                return addressList;
            }
            // Folding the two domain spellings to one makes an identity and an address that differ
            // only in that spelling compare equal.
            senderIdentity = senderIdentity.toLowerCase();
            if (senderIdentity.contains("googlemail")) {
                senderIdentity = senderIdentity.replace("googlemail", "gmail");
            }
            boolean isUserName = !senderIdentity.contains("@");
            Iterator<String> it = addressList.iterator();
            while (it.hasNext()) {
                String addr = it.next().toLowerCase();
                if (addr.contains("googlemail")) {
                    addr = addr.replace("googlemail", "gmail");
                }
                if (isUserName && addr.contains(senderIdentity)) {
                    // Only a user name is known: drop every address containing it
                    it.remove();
                } else if (addr.equals(senderIdentity)) {
                    it.remove();
                }
            }
            return addressList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cursor is closed by try-with-resources; a null or empty result leaves both lists
            // null, and onPostExecute turns them into empty lists.
            try (Cursor c = getActivity().getContentResolver().query(AliasStore.NOTIFICATION_ADDRESSES_URI, null,
                    "notificationId=?",
                    new String[]{Integer.toString(notificationId)}, null)) {
                if (c == null) {
                    return null;
                }
                if (c.getCount() > 0) {
                    // Rows of address type 2 form the to list and rows of type 4 the cc list; rows
                    // of any other type are left out.
                    toAddresses = getAddressesOfType(c, 2);
                    ccAddresses = getAddressesOfType(c, 4);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Skips the reply if the viewer is already closing.
            if (getActivity().isFinishing()) {
                return;
            }
            // Without the account's row, no address is taken for the user's own.
            String senderIdentity = accountCursor != null && accountCursor.moveToFirst() ? getSenderIdentity() : "";
            // Filtering comes before the reply-to address is added, so that address is always
            // kept, even when it is the user's own.
            toAddresses = removeAddressMatching(toAddresses, senderIdentity);
            ccAddresses = removeAddressMatching(ccAddresses, senderIdentity);
            String replyTo = notificationCursor.getString(
                    notificationCursor.getColumnIndex("replyTo"));
            if (toAddresses == null) {
                toAddresses = new ArrayList<>();
            }
            if (ccAddresses == null) {
                ccAddresses = new ArrayList<>();
            }
            // The reply-to address goes last in the to list; a notification with no address rows
            // thus replies to that address alone.
            toAddresses.add(replyTo);
            String[] toArray = new String[toAddresses.size()];
            toArray = toAddresses.toArray(toArray);
            String[] ccArray = new String[ccAddresses.size()];
            ccArray = ccAddresses.toArray(ccArray);
            sendReply(toArray, ccArray);
            getActivity().finish();
        }
    }

    /**
     * Looks up and decodes the sender's contact photo off the main thread, then shows it or a
     * default icon.
     */
    private class ContactPhotoTask extends AsyncTask<Void, Void, Void> {

        private Bitmap contactPhoto;
        private Uri contactPhotoUri;

        @Override
        protected Void doInBackground(Void... param) {
            try {
                // The lookup is skipped when the notification cursor has been closed, leaving
                // contactPhotoUri null.
                if (!notificationCursor.isClosed()) {
                    int addressIndex = notificationCursor.getColumnIndex("replyTo");
                    String address = notificationCursor.getString(addressIndex);
                    // Look up the contact photo of the sender as a uri
                    contactPhotoUri = PebbleActions.getContactPhotoUri(getActivity(), address);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "Error: " + e.getMessage());
            }

            try {
                InputStream inputStream;
                // A null URI or stream leaves contactPhoto null, so onPostExecute shows the
                // default contact icon.
                if (contactPhotoUri != null) {
                    inputStream = getActivity().getContentResolver().openInputStream(contactPhotoUri);
                } else {
                    inputStream = null;
                }
                if (inputStream != null) {
                    contactPhoto = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Activity activity = getActivity();
            // The fragment may be detached or its activity finishing by the time the decode ends,
            // so nothing is shown then.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                if (contactPhoto != null) {
                    // Successfully retrieved contact photo
                    senderPhoto.setImageBitmap(contactPhoto);
                } else {
                    // No contact photo for this email address
                    senderPhoto.setImageResource(Drawables.ic_contact);
                    AppLog.info(TAG, "No contact photo available");
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Error retrieving sender photo: " + e.getMessage());
            }
        }
    }

}
