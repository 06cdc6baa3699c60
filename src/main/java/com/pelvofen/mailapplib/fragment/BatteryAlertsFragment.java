/*
 * Shows the stored battery alerts as a list loaded through a CursorLoader from
 * AliasStore.BATTERY_ALERTS_URI, with tap-to-edit, an add item in the options menu, and
 * multi-select deletion started by a long press. The loader hands its cursor to
 * BatteryAlertAdapter, which renders each row as trigger level and display name and checks rows
 * whose _ID is in its selectedIds table. A long press, or a tap while the action mode is open,
 * toggles an _ID in that table and opens the action mode. The action mode's delete item removes
 * each selected row through the ContentResolver. onCreate must build the adapter before
 * onActivityCreated attaches it to the list.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import core.common.util.UiUtils;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.Plurals;
import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;
import core.mail.app.PebbleActions.Rows;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import java.util.Hashtable;
import java.util.Set;

public class BatteryAlertsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = BatteryActivity.class.getName();
	/**
	 * The loader id comes from the class hash, so this fragment keeps its own slot in the
	 * activity's shared loader manager.
	 */
	private static final int LOADER_ID = BatteryAlertsFragment.class.hashCode();

	/**
	 * Kept from onCreateView so onLoadFinished can switch between the list and the empty view.
	 */
	private View rootView;
	private BatteryAlertAdapter adapter;
	/**
	 * Non-null only while the multi-select action mode is open; onListItemClick uses it to choose
	 * between editing and toggling a selection.
	 */
	private ActionMode actionMode;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(Strings.battery_alerts);
		
    	// This spacer counts in getHeaderViewsCount, which is why openEditBattery and
    	// toggleSelection shift list positions before reading the cursor; passing false makes it
    	// unclickable.
    	getListView().addHeaderView(Rows.createSpacer(getActivity()), null, false);
    	getListView().setAdapter(adapter);
    	getListView().addFooterView(Rows.createSpacer(getActivity()), null, false);
		getListView().addFooterView(Rows.createFooter(getActivity(), Strings.battery_footer), null, false);
		getListView().setSelector(android.R.color.transparent);
		
		ListView listview = getListView();
		listview.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				toggleSelection(position);
				return true;
			}

		});
		
		// initLoader reuses an existing loader with this id, or calls onCreateLoader; either way
		// the rows arrive in onLoadFinished.
		activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	private void openAddBattery() {
		UiUtils.startActivity(getActivity(), BatteryEditActivity.class);
	}
	
	private void finishActivity() {
		getActivity().finish();
	}
	
	private void openEditBattery(ListView listview, int position) {
	    // Converts a ListView position into a cursor row: with the one header spacer, a tap on the
	    // first alert arrives as position 1 and becomes row 0.
	    position -= listview.getHeaderViewsCount();
	    
	    // CursorAdapter.getItem returns the adapter's own cursor, already moved to that row.
	    Cursor cursor = (Cursor)adapter.getItem(position);
	    cursor.moveToPosition(position);
	    int pebbleBatteryId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
	    
		Bundle bundle = new Bundle();
		// The edit activity gets the row _ID under "id"; openAddBattery sends no extras, which is
		// how a new alert is started.
		bundle.putInt("id", pebbleBatteryId);
		UiUtils.startActivityWithExtras(getActivity(), BatteryEditActivity.class, bundle);
	}
	
	private void toggleSelection(int position) {
	    position -= getListView().getHeaderViewsCount();
	    
	    Cursor cursor = (Cursor)adapter.getItem(position);
	    // Returns early when no cursor has been swapped in yet or when it holds no rows, so no
	    // action mode starts on an empty list.
	    if (cursor == null) {
	        return;
	    }
	    
	    if (cursor.getCount() == 0) {
	        return;
	    }
	    
	    cursor.moveToPosition(position);
	    int contactId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        // Selection is keyed by _ID rather than position, so it stays on the same alert if a
        // reload reorders the rows.
        adapter.toggleSelection(contactId);
        // The action mode is started only once; later toggles only update its title, and
        // unchecking the last row leaves it open with a count of zero.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        
        int numSelectedItems = adapter.selectedIds.keySet().size();
        // For example, two selected rows pass 2 both as the plural quantity and as the format
        // argument.
        String selectMessage = getResources().getQuantityString(Plurals.num_selected, numSelectedItems, numSelectedItems);
        actionMode.setTitle(selectMessage);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    if (actionMode == null) {
	        openEditBattery(l, position);
	    } else {
	        toggleSelection(position);
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    Log.i(TAG, "onCreateLoader");
		// Null projection, selection and sort order ask for every column of every row in the
		// provider's default order.
		return new CursorLoader(getActivity(), AliasStore.BATTERY_ALERTS_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(TAG, "onCreateLoader");
		// The old cursor is not closed here; the loader owns and closes the cursors it delivers.
		adapter.swapCursor(data);
		if (data != null) {
			if (data.getCount() == 0) {
				// An empty result hides the whole list, header and footers included, and shows the
				// text set in onCreateView.
				getListView().setVisibility(View.GONE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			}
			else {
				getListView().setVisibility(View.VISIBLE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// Guards the case where the loader resets before onCreate has built the adapter.
		if (adapter != null) {
    		adapter.swapCursor(null);
    	}
	}
	
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        private void deleteSelectedBatteries() {
            // This is a live key-set view of the table; it is not cleared until
            // onDestroyActionMode runs, after the loop below has finished.
            Set<Integer> selectedIds = adapter.selectedIds.keySet();
            if (selectedIds.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            // Holds the result of the last delete only
            int numRowsDeleted = 0;
            for (Integer selectedId : selectedIds) {
                // Each selected _ID is deleted by its own call with a bound argument, so the
                // number of provider calls equals the size of the selection.
                int num = getActivity().getContentResolver().delete(
                		AliasStore.BATTERY_ALERTS_URI,
                        BaseColumns._ID + "=?",
                        new String[] { Integer.toString(selectedId) });
                if (!(num > 0)) {
                    Log.e(TAG, "delete failed: " + selectedId);
                }
                numRowsDeleted = num;
            }
            
            if (numRowsDeleted > 0) {
                UiUtils.showToast(getActivity(), getString(Strings.deleted), Toast.LENGTH_SHORT);
            }
            // Finishing the mode triggers onDestroyActionMode, which clears the selection and
            // redraws the rows.
            actionMode.finish();
        }
        
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(Menus.context_history, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// Redraws the rows so their checks match selectedIds; returning false tells the
        	// framework the menu was not changed.
        	adapter.notifyDataSetChanged();
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == Ids.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedBatteries();
                return true;
            }
            // Any item other than delete closes the mode and reports the click as not handled.
            mode.finish();
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is cleared only if it still refers to the mode being destroyed.
            if (actionMode == mode) {
                actionMode = null;
            }
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built here so it already exists when onActivityCreated attaches it and when a loader
		// reset arrives.
		adapter = new BatteryAlertAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(Menus.fragment_battery, menu);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters are not resolved against
		// the container.
		rootView = inflater.inflate(Layouts.list, null);
		
		// Setup empty view
        TextView emptyView = (TextView)rootView.findViewById(android.R.id.empty);
        // Only the text is set here; onLoadFinished controls when the empty view is visible.
        emptyView.setText(Strings.battery_alert_empty);

		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home closes the host activity outright instead of navigating up.
		if (id == android.R.id.home) {
			finishActivity();
			return true;
		} else if (id == Ids.menu_add) {
			openAddBattery();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	class BatteryAlertAdapter extends CursorAdapter {
    	private final LayoutInflater inflater;
    	/**
    	 * Used as a set of selected row _IDs: the stored value is always 1 and only the keys are
    	 * read.
    	 */
    	final Hashtable<Integer,Integer> selectedIds = new Hashtable<Integer, Integer>();

        BatteryAlertAdapter(Context context) {
            // Starts with no cursor and flag 0, so there is no automatic requery; rows arrive
            // later through swapCursor.
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
        }

    	void toggleSelection(int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            } else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
    	}
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(Layouts.row_text_layout, parent, false);
            return view;
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
          // For example, triggerLevel "20" and displayName "Phone" produce "20% - Phone", because
          // %% prints a literal percent sign.
          String txt = String.format("%s%% - %s",
                  cursor.getString(cursor.getColumnIndex("triggerLevel")),
                  cursor.getString(cursor.getColumnIndex("displayName")));
          TextView txtView = (TextView) convertView.findViewById(Ids.txt);
          txtView.setText(txt);
          
          int contactId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
          boolean isSelected = selectedIds.containsKey(contactId);
          ((CheckedTextRow)convertView).setChecked(isSelected);
          // The layout root must be a CheckedTextRow for the cast above; refreshing the drawable
          // state lets the checked state show without waiting for a full redraw.
          convertView.refreshDrawableState();
        }

    }

}
