/*
 * Shows a list of account kinds and sends each choice to the account editor, in some cases after a
 * dialog, a permission request or the system account picker. onCreate wraps an AccountTypeAdapter
 * between two spacer rows in a RowBuilder, and onListItemClick maps the tapped option's type to
 * one of these paths. Every path ends by starting AccountEditActivity with "type" and
 * "server_type" extras, plus "email_address" when a picked or entered address contains "@". At
 * most one dialog is tracked in activeDialog: the show methods dismiss it first, the listeners
 * clear it, and after recreation restoreDialogListeners reattaches listeners by fragment tag.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.AccountPicker;

import androidx.core.content.ContextCompat;

import common.widget.list.merge.RowBuilder;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.mail.app.dialog.EmailEntryDialog;
import core.mail.app.dialog.ExchangeServerDialog;
import core.mail.app.dialog.ServerTypeDialog;
import core.mail.app.log.AppLog;
import core.mail.app.model.account.types.AccountOption;
import core.mail.app.model.account.types.AccountOptions;
import core.mail.app.model.account.types.AccountTypes;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.AccountEditActivity;

import java.util.Objects;
import java.util.Vector;

public class AccountTypeFragment  extends ListFragment {
    private static final String TAG = AccountTypeFragment.class.getName();

    /**
     * Merged adapter that places spacer rows around the account-type rows. The ListView sees this
     * adapter rather than adapter, so its positions are shifted by the leading spacer.
     */
    private final RowBuilder headerAdapter;
    /**
     * Holds only the account options; onListItemClick looks items up here by the row tag, not by
     * the ListView position.
     */
    private AccountTypeAdapter adapter;
    private final ExchangeListener exchangeListener;
    private final OtherListener otherListener;
    private final HotmailListener hotmailListener;
    private final EmailEntryDialog.Listener folderListener;
    /**
     * The one dialog this fragment currently tracks, or null. The show methods, every listener and
     * onDestroy all read and write it.
     */
    private DialogFragment activeDialog;

    public AccountTypeFragment() {
        headerAdapter = new RowBuilder();
        exchangeListener = new ExchangeListener();
        otherListener = new OtherListener();
        hotmailListener = new HotmailListener();
        // Listener for the EmailEntryDialog restored under "dialog_folder". On entry it opens the
        // editor with type 1 and server type 1, the same extras the account picker path uses.
        folderListener = new EmailEntryDialog.Listener() {
            @Override
            public void onEmailEntered(DialogFragment dialog, String email) {
                Bundle extras = new Bundle();
                extras.putInt("type", 1);
                extras.putInt("server_type", 1);
                if (!TextUtils.isEmpty(email) && email.contains("@"))
                    extras.putString("email_address", email);
                UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
                dialog.dismiss();
                activeDialog = null;
            }

            @Override
            public void onCancel(DialogFragment dialog) {
                dialog.dismiss();
                activeDialog = null;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View ret = null;
        // Inflated with no parent, so the container's layout params are not applied.
        ret = inflater.inflate(Layouts.list, null);

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(Strings.select_account_type);
        // A transparent selector means tapped rows show no highlight.
        ListView listView = getListView();
        listView.setSelector(android.R.color.transparent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored dialogs can exist only on recreation, and they must be reconnected to this new
        // instance's listener fields.
        if (savedInstanceState != null) {
            restoreDialogListeners();
        }

        // The resulting row order is spacer, then one row per option from AccountOptions.getAll(),
        // then spacer.
        headerAdapter.addItem(PebbleActions.Rows.createSpacer(getActivity()), false);
        Vector<AccountOption> accountVector = AccountOptions.getAll();
        adapter = new AccountTypeAdapter(getActivity(), accountVector);
        headerAdapter.addAdapter(adapter);
        headerAdapter.addItem(PebbleActions.Rows.createSpacer(getActivity()), false);

        setListAdapter(headerAdapter);

        // Needed so that the home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * Binds each AccountOption to a row_text_icon row that shows its label and icon.
     */
    class AccountTypeAdapter extends ArrayAdapter<AccountOption> {

        AccountTypeAdapter(Context context, Vector<AccountOption> accountVector) {
            super(context, 0, accountVector);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(Layouts.row_text_icon, null);
            }

            // Converts 10 dp to pixels, with + 0.5f rounding to nearest: density 2.0 gives 20.5,
            // cast to 20; density 1.5 gives 15.5, cast to 15.
            int padding = (int) (10 * Objects.requireNonNull(getActivity()).getResources().getDisplayMetrics().density + 0.5f);
            convertView.setPadding(padding, 0, 0, 0);

            AccountOption aliasType = getItem(position);
            // For a null item the row keeps whatever a recycled view last showed.
            if (aliasType != null) {
                TextView textView = convertView.findViewById(Ids.txt);
                textView.setText(aliasType.label);

                ImageView icon = convertView.findViewById(Ids.img_icon);
                icon.setImageResource(aliasType.iconRes);
                icon.setVisibility(View.VISIBLE);
            }

            // The row position is read back in onListItemClick()
            convertView.setTag(position);
            return convertView;
        }
    }

    /**
     * Adds no items. The options menu is enabled only so that the home button is handled below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishActivity() {
        Objects.requireNonNull(getActivity()).finish();
    }

    private void onAccountsPermissionResult(int[] grantResults) {
        // An empty grantResults, which the platform delivers when the request is interrupted,
        // counts as a denial and shows the disabled toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startAccountPicker();
        else
            UiUtils.showToast(getActivity(), getString(Strings.disabled), Toast.LENGTH_SHORT);
    }

    private void requestAccountsPermission() {
        // Checking first lets an already granted permission skip the system prompt.
        int permissionCheck = ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startAccountPicker();
        } else {
            String[] permissions = {Manifest.permission.GET_ACCOUNTS};
            // The result arrives in onRequestPermissionsResult() with request code 128.
            requestPermissions(permissions, 128);
        }
    }

    private void startAccountPicker() {
        // Limits the picker to accounts of type "com.google"; the fourth argument true makes it
        // always prompt, even when only one such account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(null,
                null, new String[]{"com.google"}, true,
                null, null, null, null);
        try {
            // The picked account arrives in onActivityResult() with request code 32.
            startActivityForResult(intent, 32);
        } catch (ActivityNotFoundException ex) {
            // Fallback when no activity can show the picker: the editor opens for type 1 with no
            // address filled in.
            Bundle extras = new Bundle();
            extras.putInt("type", 1);
            extras.putInt("server_type", 1);
            UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and so is any result code other than OK or
        // CANCELED.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                // The account type is only printed; only the account name feeds the editor.
                String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                System.out.println(accountType);
                String chosenEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                System.out.println(chosenEmail);
                Bundle extras = new Bundle();
                extras.putInt("type", 1);
                extras.putInt("server_type", 1);
                if (!TextUtils.isEmpty(chosenEmail) && chosenEmail.contains("@"))
                    extras.putString("email_address", chosenEmail);
                UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), Strings.cancel, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the tracked dialog before the fragment is torn down, so it does not outlive this
        // fragment.
        dismissActiveDialog();
        super.onDestroy();
    }

    /**
     * Tags are checked in the order exchange, other, hotmail, folder; if several are found,
     * activeDialog ends up as the last one. Each cast relies on the tag having been given to that
     * dialog class, as the show methods here do.
     */
    private void restoreDialogListeners() {
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        // Reattach the listeners to dialogs restored by the fragment manager.
        DialogFragment dialog;

        dialog = (DialogFragment)
                fragmentManager.findFragmentByTag("exchange_dialog_tag");
        if (dialog != null) {
            activeDialog = dialog;
            ((ExchangeServerDialog)activeDialog).setListener(exchangeListener);
        }

        dialog = (DialogFragment)
                fragmentManager.findFragmentByTag("other_dialog_tag");
        if (dialog != null) {
            activeDialog = dialog;
            ((ServerTypeDialog)activeDialog).setListener(otherListener);
        }

        dialog = (DialogFragment)
                fragmentManager.findFragmentByTag("hotmail_dialog_tag");
        if (dialog != null) {
            activeDialog = dialog;
            ((ServerTypeDialog) activeDialog).setListener(hotmailListener);
        }

        dialog = (DialogFragment)
                fragmentManager.findFragmentByTag("dialog_folder");
        if (dialog != null) {
            activeDialog = dialog;
            ((EmailEntryDialog)activeDialog).setListener(folderListener);
        }
    }

    /**
     * Exchange path: the editor gets type 0 and whatever server type the dialog reports.
     */
    private class ExchangeListener implements ExchangeServerDialog.Listener {
        @Override
        public void onServerTypeSelected(DialogFragment dialog, int serverType) {
            Bundle extras = new Bundle();
            extras.putInt("type", 0);
            extras.putInt("server_type", serverType);
            UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * DialogFragment.show(FragmentTransaction, String) adds the dialog and commits the transaction
     * itself, so the lint warning about an uncommitted transaction does not apply.
     */
    @SuppressLint("CommitTransaction")
    private void showExchangeDialog() {
        // Only one dialog is tracked at a time, so the previous one is closed first.
        dismissActiveDialog();

        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        activeDialog = ExchangeServerDialog.newInstance(exchangeListener);
        try {
            // restoreDialogListeners looks for this tag after recreation.
            activeDialog.show(ft, "exchange_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Other path: the editor gets type 7 and the server type the dialog reports.
     */
    private class OtherListener implements ServerTypeDialog.Listener {
        @Override
        public void onServerTypeSelected(DialogFragment dialog, int serverType) {
            Bundle extras = new Bundle();
            extras.putInt("type", 7);
            extras.putInt("server_type", serverType);
            // For the package name checked here with server type 2, a warning is shown instead.
            // The server-type dialog stays open behind the warning; the warning's OK button
            // launches the editor with the same extras and closes it.
            if (getActivity().getPackageName().equals("com.pelnozo.emailspamfilter") && serverType == 2)
                showSpamWarning(getActivity(), getString(Strings.title_pop_spam_not_supported), getString(Strings.message_pop_spam_not_supported),
                        extras);
            else {
                UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
                dialog.dismiss();
                activeDialog = null;
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }


        /**
         * Built directly on the activity rather than as a DialogFragment, so it is not restored
         * after recreation and not tracked in activeDialog. Only a positive button is set, so
         * closing the alert any other way leaves the server-type dialog open.
         */
        public AlertDialog showSpamWarning(final Activity activity, String captionText, String messageText, final Bundle extras) {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle(captionText);
            alert.setMessage(messageText);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
                    dialog.dismiss();
                    // Closes the server-type dialog left open behind the warning.
                    // dismissActiveDialog does not clear the field, which is why the next line
                    // does.
                    dismissActiveDialog();
                    activeDialog = null;
                }
            });
            alert.show();
            return alert;
        }
    }

    @SuppressLint("CommitTransaction")
    private void showOtherDialog() {
        dismissActiveDialog();
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        activeDialog = ServerTypeDialog.newInstance(otherListener);
        try {
            activeDialog.show(ft, "other_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Hotmail path: type 5. Unlike OtherListener, the blocked case shows a plain message and still
     * dismisses the server-type dialog, so the user ends up back on the list.
     */
    private class HotmailListener implements ServerTypeDialog.Listener {
        @Override
        public void onServerTypeSelected(DialogFragment dialog, int serverType) {
            Bundle extras = new Bundle();
            extras.putInt("type", 5);
            extras.putInt("server_type", serverType);
            if (getActivity().getPackageName().equals("com.pelnozo.emailspamfilter") && serverType == 2)
                PebbleActions.showMessage(getActivity(), getString(Strings.title_pop_spam_not_supported), getString(Strings.message_pop_spam_not_supported));
            else
                UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Swallows failures to dismiss and leaves activeDialog unchanged; callers that need it cleared
     * set it to null themselves.
     */
    private void dismissActiveDialog() {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressLint("CommitTransaction")
    private void showHotmailDialog() {
        dismissActiveDialog();

        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        activeDialog = ServerTypeDialog.newInstance(hotmailListener);
        try {
            activeDialog.show(ft, "hotmail_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 128, sent by requestAccountsPermission, is handled.
        switch (requestCode) {
            case 128:
                onAccountsPermissionResult(grantResults);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The ListView position counts the leading spacer of headerAdapter, so the tag set in
        // getView supplies the index into adapter. For example, the first option is ListView
        // position 1 but tag 0.
        int row = (int) v.getTag();
        AccountOption brandType = adapter.getItem(row);

        // A missing option falls back to type 1, the account-picker path.
        int brand = brandType != null ? brandType.type : 1;

        // 0: Exchange, 1: Google, 5: Hotmail and 7: other ask for more details first;
        // the remaining types open the account editor directly.
        switch (brand) {
            case 0: {
                Log.d(TAG, "show exchange dialog");
                showExchangeDialog();
                return;
            }
            case 1: {
                requestAccountsPermission();
                return;
            }

            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
                break;

            case 5: {
                showHotmailDialog();
                return;
            }

            case 7: {
                showOtherDialog();
                return;
            }

            // Unknown types are only logged and then, like the listed ones, fall through to the
            // editor.
            default: {
                AppLog.info(TAG, "Unsupported account option: " + row);
                break;
            }
        }

        // For types that open the editor directly, the server type comes from AccountTypes rather
        // than from a dialog.
        int serverType = AccountTypes.getServerType(brand);
        Bundle extras = new Bundle();
        extras.putInt("type", brand);
        extras.putInt("server_type", serverType);
        UiUtils.startActivityWithExtras(Objects.requireNonNull(getActivity()), AccountEditActivity.class, extras);
    }

}
