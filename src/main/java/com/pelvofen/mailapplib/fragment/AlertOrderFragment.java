package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import core.common.util.UiUtils;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.Strings;
import core.mail.app.PebbleActions;
import core.mail.app.provider.AliasStore;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.List;
import java.util.Vector;

public class AlertOrderFragment extends ListFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AlertOrderFragment.class.getName();
    /**
     * The id comes from the class hash code, so every instance of this fragment asks the loader
     * manager for the same loader.
     */
    private static final int LOADER_ID = AlertOrderFragment.class.hashCode();

    private View rootView;
    private AlertAdapter adapter;

    private String profileId;
    private int messageType;

    /**
     * A drag removes the entry and inserts it at the target index, so adapter order is the order
     * saveAlertOrder writes back.
     */
    private final TouchListView.DropListener dropListener =
            new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    AlertEntry item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                }
            };

    /**
     * This only drops the entry from the adapter; saving updates only the entries still listed and
     * deletes nothing from the store.
     */
    private final TouchListView.RemoveListener removeListener =
            new TouchListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    adapter.remove(adapter.getItem(which));
                }
            };

    // -- private methods ------------------------------------------------
    private List<AlertEntry> readAlerts(Cursor c) {
        Vector<AlertEntry> entries = new Vector<>();

        // A null or empty cursor gives an empty list, never null.
        if (c != null && c.getCount() != 0) {
            // The cursor is rewound before the loop so every row is read even if it was already
            // moved.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                AlertEntry entry = new AlertEntry();

                entry.id = c.getInt(c.getColumnIndex("_id"));
                entry.name = c.getString(c.getColumnIndex("name"));
                entry.displayName =
                        c.getString(c.getColumnIndex("displayName"));

                c.getInt(c.getColumnIndex("fireOrder"));

                entries.add(entry);
            }
        }

        return entries;
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void saveAlertOrder() {
        ContentValues values = new ContentValues();
        int count = adapter.getCount();
        boolean failed = false;

        for (int i = 0; i < count; ++i) {
            ContentResolver cr = getActivity().getContentResolver();
            AlertEntry entry = adapter.getItem(i);
            if (entry != null) {
                values.clear();

                // fireOrder is the 1-based list position, so the third row shown is stored with
                // fireOrder 3.
                values.put("fireOrder", (i + 1));
                values.put("_id", entry.id);

                // The update matches a single row by _id, and any count other than 1 is reported
                // as an error.
                int result = cr.update(AliasStore.ALERTS_URI, values, "_id=?", new String[]{Integer.toString(entry.id)});
                if (result != 1) {
                    Log.e(TAG, "update error: " + result);
                    UiUtils.showError(getActivity());
                    failed = true;
                }
            }
        }

        // The saved toast and the change notice come once, after every row is stored.
        if (!failed) {
            UiUtils.showToast(getActivity(), getActivity().getString(Strings.saved),
                    0);
            PebbleActions.notifyAlertsChanged(getActivity().getApplicationContext());
        }
        finishActivity();
    }

    // -- lifecycle methods --------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        setUserVisibleHint(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // A missing message type becomes -1 and a missing profile id stays null; both are used as
        // selection arguments in the query.
        messageType = args.getInt("message_type", -1);
        profileId = args.getString("profile_id");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishActivity();
            return true;
        } else if (itemId == Ids.menu_save) {
            saveAlertOrder();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Menus.fragment_alert_order, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.fragment_alert_order, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.reorder_alerts);

        /* now hook up the TouchListView */
        TouchListView touchView = (TouchListView) rootView.findViewById(android.R.id.list);
        // Rows can only be dragged by their Ids.icon view.
        touchView.setGrabberId(Ids.icon);
        touchView.setDropListener(dropListener);
        touchView.setRemoveListener(removeListener);

        touchView.setSelector(android.R.color.transparent);

        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    // -- To fulfill the contract of cursorLoader, we create a new instance
    // of the class
    // -- in the onCreateLoader(). In our simple case we ignore the id of
    // -- the loader but more complex applications can have multiple
    // loaders
    // -- and the id parameter can be used to distinguish between them
    // and
    // -- vend the correct loader object.
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");

        // The query skips rows of type 1, keeps only this profile and message type, and sorts by
        // fireOrder, so the list opens in the stored firing order.
        return new androidx.loader.content.CursorLoader(getActivity(),
                AliasStore.ALERTS_URI, null, "type!=1"
                + " AND profile_id=? AND messageType=?", new String[]{profileId, Integer.toString(messageType)},
                "fireOrder ASC");
    }

    // -- This is called when the Loader is about to close. We do not
    // modify our parser array list here since we want to continue
    // showing data, this is just a signal that the data is about to
    // disappear
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    // -- This is called when the CursorLoader has done all the hard
    // work
    // -- to gather the new dataset and it is now ready for usage, in
    // our
    // -- case we now need to connect the adapter to connect to the
    // ListView
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        // The adapter is built only on the first load or while it is empty, so a reload after the
        // data changes never overwrites an order the user has dragged but not saved.
        if (adapter == null || adapter.getCount() == 0) {
            List<AlertEntry> entries = readAlerts(data);
            adapter = new AlertAdapter(getActivity(), entries);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    class AlertEntry {
        int id;
        String name;
        String displayName;
    }

    // -------------------------------------------------------
    // This is the Adapter being used to display the list's data
    class AlertAdapter extends ArrayAdapter<AlertEntry> {
        AlertAdapter(Context context, List<AlertEntry> entries) {
            super(context, 0, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(Layouts.row_alert_order, parent, false);

            AlertEntry entry = getItem(position);

            if (entry != null) {
                TextView firstName = (TextView) v.findViewById(Ids.txt_name);
                firstName.setText(entry.name);

                TextView desc = (TextView) v.findViewById(Ids.txt_sound);
                desc.setText(entry.displayName);
            }

            return (v);
        }
    }
}
