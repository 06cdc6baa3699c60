/*
 * Shows the non-hidden accounts from AliasStore in a list with a spacer header and footers. A tap
 * opens the account editor, and a long press starts a selection mode in which taps toggle rows.
 * Deleting removes each selected account with its alias rows and then broadcasts an
 * accounts-changed intent. A CursorLoader feeds cursors into AccountAdapter through
 * onLoadFinished, which also switches between the list and the empty text. actionMode and
 * adapter.selectedIds are the shared state: actionMode is non-null only while selecting, and
 * ending it clears every selection.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import core.mail.app.AccountPrefs;
import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.PebbleActions;
import core.mail.app.Plurals;
import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

public class AccountFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AccountFragment.class.getName();

    private View rootView;

    private AccountAdapter adapter;

    /**
     * Derived from the class's identity hash, so it only separates this loader from others in the
     * activity's loader manager and differs between process runs.
     */
    private static final int LOADER_ID = AccountFragment.class.hashCode();
    private TextView emptyView;

    /**
     * onListItemClick checks this to decide between opening the editor and toggling selection.
     */
    private ActionMode actionMode;
    private AlertDialog dialog;

    /**
     * Drives selection mode; its destroy callback empties selectedIds, so finishing the mode from
     * any path also resets the rows.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // For each selected id, deletes the account row, its aliases by account_id and its
        // account-entries row with the same _id; a zero count from either of the first two deletes
        // is only logged, and the loop goes on.
        private void deleteSelected() {
            Set<Integer> keys = adapter.selectedIds.keySet();
            if (keys.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            for (int id : keys) {
                ContentResolver cr = getActivity().getContentResolver();
                int count = cr.delete(AliasStore.ACCOUNTS_URI, "_id=?", new String[] {Integer.toString(id)});
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                count = cr.delete(AliasStore.ALIASES_URI, "account_id=?", new String[] {Integer.toString(id)});
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                cr.delete(AliasStore.ACCOUNT_ENTRIES_URI, "_id=?", new String[]{Integer.toString(id)});
            }

            UiUtils.showToast(getActivity(), getString(Strings.deleted), Toast.LENGTH_SHORT);
            // Finishing runs onDestroyActionMode, which clears selectedIds, so this has to come
            // after the loop that reads them.
            actionMode.finish();

            // Inform the mail service of the account change
            Intent i = new Intent();
            i.setAction(AppConstants.ACTION_ACCOUNTS_CHANGED);
            // The explicit component means only MailAppServiceStarter receives this broadcast.
            i.setComponent(new ComponentName(getActivity(), MailAppServiceStarter.class));
            getActivity().sendBroadcast(i);

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == Ids.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            // Any other item ends the mode without acting and reports the click as unhandled.
            mode.finish();
            return false;

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(Menus.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the field only if it still points to this mode, so a newer mode started in
            // the meantime is kept.
            if (actionMode == mode) {
                actionMode = null;
            }
            // Dropping every selection and rebinding makes each row repaint with no checked
            // background.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rebinds rows so their checked states show; false reports that the menu was not
            // changed.
            adapter.notifyDataSetChanged();
            return false;
        }
    };


    class AccountAdapter extends CursorAdapter {

        /**
         * Only the keys, which are selected account _id values, are ever read, so the table works
         * as a set.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        AccountAdapter(Context context) {
            // Starts with no cursor and flags 0, so nothing requeries automatically; the loader
            // supplies cursors through swapCursor.
            super(context, null, 0);
        }

        /**
         * Adds the id if absent and removes it if present, then rebinds all rows; toggling id 7
         * twice leaves the set empty.
         */
        void toggleId(int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            } else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView)view.findViewById(Ids.txt)).setText(cursor.getString(cursor.getColumnIndex("description")));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Checked state comes from selectedIds, not the cursor, so it stays correct across
            // cursor swaps and recycled views.
            boolean selected = selectedIds.containsKey(id);
            // The cast needs newView's inflated Layouts.row_text_checked root to be a
            // CheckedTextRow, or it throws ClassCastException.
            CheckedTextRow row = (CheckedTextRow) view;
            row.setChecked(selected);
            row.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because ListView attaches the row itself.
            return Objects.requireNonNull(inflater).inflate(Layouts.row_text_checked, parent, false);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddAccount() {
        int numAccounts = AliasStore.AccountCounter.count(getActivity());
        AccountPrefs p = new AccountPrefs(getActivity().getApplicationContext());
        // With no accounts the type picker always opens; otherwise it opens only when
        // p.isUnlocked(1) is true. Example: two accounts while locked shows the upgrade prompt
        // instead.
        if (numAccounts < 1 || p.isUnlocked(1)) {
            UiUtils.startActivity(getActivity(), AccountTypeActivity.class);
        } else {
            p.promptUpgrade(getActivity(), AccountPrefs.FEATURE_ACCOUNTS);
        }
    }

    private void finishActivity() {
       getActivity().finish();
    }

    private void openAccountEditor(ListView listView, int position) {
        // List positions count the spacer header, so with one header, list position 1 is cursor
        // row 0.
        int realListPosition = position - listView.getHeaderViewsCount();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(realListPosition);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        Bundle args = new Bundle();
        args.putInt("account_id", id);
        // The account's _id travels as the "account_id" extra.
        UiUtils.startActivityWithExtras(getActivity(), AccountEditActivity.class, args);
    }

    /**
     * Turns a list position into a cursor row, toggles that account's id, starts selection mode on
     * first use, and puts the new count in the mode's title.
     */
    private void toggleSelection(int position) {
        int realListPosition = position - getListView().getHeaderViewsCount();
        Cursor cursor = (Cursor) adapter.getItem(realListPosition);
        // CursorAdapter.getItem returns null when no cursor is loaded; an empty cursor also stops
        // here before reading _id.
        if (cursor == null || cursor.getCount() == 0) return;
        cursor.moveToPosition(realListPosition);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        adapter.toggleId(id);
        if (actionMode == null) {
            // The returned mode is kept so later taps toggle rows instead of opening the editor.
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        int numSelected = adapter.selectedIds.keySet().size();
        // The count picks the plural form and also fills its format argument; with three selected,
        // both are 3.
        String subtitle = getResources().getQuantityString(Plurals.num_selected, numSelected, numSelected);
        actionMode.setTitle(subtitle);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (actionMode == null) {
            openAccountEditor(listView, position);
        } else {
            toggleSelection(position);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Created here, before onActivityCreated attaches it and starts the loader, so the
        // callbacks always find it set.
        adapter = new AccountAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Menus.fragment_account, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup layout, Bundle savedState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(Layouts.list, null);

        // request account access if not yet granted
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; loading further on goes ahead without waiting for the user's answer.
            requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS},
                    1);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(Strings.accounts);
        getListView().setSelector(android.R.color.transparent);
        // Header and footers are not selectable and are added before setListAdapter, which older
        // Android versions require.
        getListView().addHeaderView(PebbleActions.Rows.createSpacer(getActivity()), null, false);
        getListView().addFooterView(PebbleActions.Rows.createSpacer(getActivity()), null, false);
        // instruction for how to delete
        getListView().addFooterView(PebbleActions.Rows.createFooter(getActivity(), Strings.account_delete), null, false);
        setListAdapter(adapter);

        emptyView = rootView.findViewById(android.R.id.empty);
        // The empty text shows until onLoadFinished finds at least one row.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(Strings.no_accounts);
        getListView().setVisibility(View.GONE);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press always toggles, which is how selection mode starts while it is off.
                toggleSelection(position);
                return true;
            }
        });

        // initLoader reuses an existing loader with this id and delivers its last cursor again
        // instead of querying anew.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,
                         Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Only rows with hidden=0, with all columns and the provider's default order.
        return new CursorLoader(getActivity(), AliasStore.ACCOUNTS_URI,
                null, "hidden=0", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // swapCursor does not close the old cursor; the loader owns it.
        adapter.swapCursor(data);
        // A null cursor is treated the same as an empty one.
        if (data != null && data.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // Drops the cursor so the adapter never reads one the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        int id = mi.getItemId();
        if (id == android.R.id.home) {
            // Home ends the whole hosting activity.
            finishActivity();
            return true;
        }

        if (id == Ids.menu_add) {
            showAddAccount();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onDestroy() {
        // dismissDialog catches and prints any error from dismiss, so teardown goes on.
        dismissDialog();
        super.onDestroy();
    }

}
