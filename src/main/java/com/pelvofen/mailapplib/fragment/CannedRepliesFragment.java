/*
 * Lists saved canned reply texts from AliasStore.PRESET_REPLIES_URI, with editing through
 * EditorActivity and long-press multi-select deletion. Rows are loaded through a CursorLoader into
 * CannedReplyAdapter, which shows each message as plain text after parsing it with Jsoup. It also
 * tags each row view with the row's _ID and cursor position. Taps and long presses read that tag,
 * so they never translate list positions. The add and edit paths share one request code, and
 * onActivityResult decides between insert and update from the returned "id". The action mode holds
 * the set of selected ids, deletes them, and is closed whenever the fragment's visibility hint
 * changes.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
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
import core.mail.app.activity.BaseActivity;
import core.mail.app.provider.AliasStore;
import core.mail.app.PebbleActions.Rows;

import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import java.util.Hashtable;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CannedRepliesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = CannedRepliesFragment.class.getName();
	private static final int LOADER_ID = CannedRepliesFragment.class.hashCode();

	private View rootView;
	/**
	 * Kept from onCreate so the hint in setUserVisibleHint is shown only when the fragment is
	 * created fresh, not when it is restored.
	 */
	private Bundle savedInstanceState;
	private CannedReplyAdapter adapter;
	private ActionMode actionMode;

	/**
	 * Inserts a row that sets only the "message" column; a null result URI from the provider is
	 * logged and otherwise ignored.
	 */
	private void insertMessage(String msg) {
		ContentValues values = new ContentValues();
		values.put("message", msg);
		Uri uri = getActivity().getContentResolver().insert(
				AliasStore.PRESET_REPLIES_URI,
				values);
		if (uri == null) {
			Log.e(TAG, "insert failed: " + values.toString());
		}
	}

	private void openEditorForNew() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// Add and edit share this request code, and onActivityResult tells them apart by the
		// returned "id"; with no "id" extra the result is inserted as a new row.
		this.startActivityForResult(intent, 49172);
	}

	private void finishActivity() {
		getActivity().finish();
	}

	private void openEditorForEdit(View view) {
		// The tag set in bindView carries the cursor position directly, so unlike ListView
		// positions it needs no header-count adjustment.
		ReplyTag tag = (ReplyTag) view.getTag();
		Cursor cursor = (Cursor)adapter.getItem(tag.position);
		cursor.moveToPosition(tag.position);

		String body = cursor.getString(cursor.getColumnIndex("message"));
		String id  = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
		Bundle bundle = new Bundle();
		bundle.putString("text", body);
		// The id travels as a string and is expected back unchanged so onActivityResult can update
		// that row.
		bundle.putString("id", id);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 49172);
	}

	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.i(TAG, "settings fragment visible");
		    BaseActivity activity = (BaseActivity)getActivity();
		    if (activity.shouldShowHints() && savedInstanceState == null) {
		    	activity.showHint(getString(Strings.history), getString(Strings.history_hint));
		    }
		} 
		
		// This runs for both visible and hidden hints, so any change of visibility closes an open
		// action mode and drops its selection.
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}

		Log.i(TAG, "settings fragment not visible");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(null);
    	final AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(Strings.preset_replies);

		getListView().setSelector(android.R.color.transparent);
    	getListView().addHeaderView(Rows.createSpacer(getActivity()), null, false);
		// The header spacer is added before the adapter is attached; the footers are added after.
		setListAdapter(adapter);
    	getListView().addFooterView(Rows.createSpacer(getActivity()), null, false);
		getListView().addFooterView(Rows.createFooter(getActivity(), Strings.canned_delete), null, false);
		
		TextView emptyView = (TextView)rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(Strings.preset_replies_empty);
		ListView listview = getListView();
		// Starts with the empty text shown and the list hidden.
		listview.setVisibility(View.GONE);
		listview.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row view so toggleSelection can read its ReplyTag.
				toggleSelection(view);
				return true;
			}

		});

		activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the fragment is no longer attached to an activity, the result is dropped before any
		// provider call.
		if (getActivity() == null) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor may return no intent or no extras, and then nothing is saved.
		if (data == null) return;
		Bundle bundle = data.getExtras();
		if (bundle == null) return;

		if (requestCode == 49172) {
			try {
				String id = null;
				if (bundle.containsKey("id")) {
					id = bundle.getString("id");
				}
				// A missing, empty or "0" id means a new reply; for example, id "12" instead
				// updates row 12 with the returned text.
				if (TextUtils.isEmpty(id) || id.equals("0")) {
					// Add new
					insertMessage(bundle.getString("text"));
				} else {
					// Edit
					updateMessage(id, bundle.getString("text"));
				}
			} catch (Exception e) {
				// Any exception from the provider call is printed and swallowed, so a failed save
				// leaves the list unchanged.
				e.printStackTrace();
			}
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;
		adapter = new CannedReplyAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(Menus.fragment_canned, menu);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		rootView = inflater.inflate(Layouts.list, null);
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		return new CursorLoader(
				getActivity(),
				AliasStore.PRESET_REPLIES_URI,
				null,
				null,
				null,
				null);
	}

	@Override
	public void onDestroyView() {
		// Destroying the loader on the activity's manager calls onLoaderReset if data had been
		// delivered, and the next onActivityCreated starts a new one.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// With an action mode open, a tap adds or removes a row from the selection instead of
		// opening the editor.
		if (actionMode != null) {
			toggleSelection(v);
		} else {
			openEditorForEdit(v);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// Only swaps the cursor; the old cursor stays owned by the loader.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// Guards a reset that arrives before onCreate has built the adapter.
		if (adapter != null) {
    		adapter.swapCursor(null);
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finishActivity();
			return true;
		} else if (id == Ids.menu_add) {
			openEditorForNew();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

	private void toggleSelection(View view) {
            ReplyTag tag = (ReplyTag) view.getTag();
            Integer messageId = tag.id;
            if(adapter.selectedIds.containsKey(messageId)) {
            	// remove returns the stored value, which is always 1 here, and the log shows it.
            	Integer numSelections = adapter.selectedIds.remove(messageId);
            	Log.i(TAG, "remove value: " + numSelections);
            } else {
            	adapter.selectedIds.put(messageId, 1);
            }

            adapter.notifyDataSetChanged();
            if (actionMode == null) {
                // The action mode is started once; later calls only update the title and the row,
                // even when the count drops to zero.
                actionMode = getActivity().startActionMode(actionModeCallback);
            }
            
            int numSelectedItems = adapter.selectedIds.keySet().size();
            // For example, three selected replies pass 3 both as the plural quantity and as the
            // format argument.
            String selectMessage = getResources().getQuantityString(Plurals.num_selected, numSelectedItems, numSelectedItems);
            actionMode.setTitle(selectMessage);
            view.refreshDrawableState();
	}

    /**
     * Shared by every selection in this fragment; its destroy step is the only place the selection
     * is cleared.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        private void deleteSelectedMessages() {
            // A live view of the table's keys, cleared only after the loop, when actionMode.finish
            // triggers onDestroyActionMode.
            Set<Integer> selectedIds = adapter.selectedIds.keySet();
            if (selectedIds.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            int numRowsDeleted = 0;
            for (Integer selectedId : selectedIds) {
                int num = getActivity().getContentResolver().delete(
                		AliasStore.PRESET_REPLIES_URI,
                        BaseColumns._ID + "=?",
                        new String[] { Integer.toString(selectedId) });
                if (!(num > 0)) {
                    Log.e(TAG, "delete failed: " + selectedId);
                }
                // Counts are summed, so deleting three ids where one fails gives 2 and the toast
                // still shows.
                numRowsDeleted += num;
            }
            
            if (numRowsDeleted > 0) {
                UiUtils.showToast(getActivity(), getString(Strings.deleted), Toast.LENGTH_SHORT);
            }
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
        	// Redraws rows so checks match selectedIds; returning false means the menu was left
        	// unchanged.
        	adapter.notifyDataSetChanged();
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == Ids.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedMessages();
                return true;
            }
            // Items other than delete close the mode and are reported as not handled.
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
            // Clearing and redrawing unchecks every row once the mode ends, whichever way it was
            // closed.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }
   };

	class CannedReplyAdapter extends CursorAdapter {

		/**
		 * Holds the selected row _IDs as keys; the value stored is always 1.
		 */
		final Hashtable<Integer,Integer> selectedIds = new Hashtable<Integer, Integer>();
		
		CannedReplyAdapter(Context context) {
			// No initial cursor and flag 0: rows arrive through swapCursor from the loader
			// callbacks.
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A new tag is made on every bind, so a recycled row view always carries the id and
			// position of the row it currently shows.
			ReplyTag tag = new ReplyTag();
			tag.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			tag.position = cursor.getPosition();
			view.setTag(tag);

			TextView msgView = (TextView)view.findViewById(Ids.txt);
			String body = cursor.getString(cursor.getColumnIndex("message"));
			// Parsing the stored message as HTML and taking text() shows only its visible text, so
			// "<b>On my way</b>" is displayed as "On my way".
			Document doc = Jsoup.parse(body);
			String sanitizedBody = doc.text();
			msgView.setText(sanitizedBody);
			// Long replies are cut to three lines in the list; the editor receives the full stored
			// text.
			msgView.setMaxLines(3);
			
			boolean isSelected = selectedIds.containsKey(tag.id);
            ((CheckedTextRow)view).setChecked(isSelected);
            // The row layout root must be a CheckedTextRow for the cast above; the refresh makes
            // the checked state show at once.
            view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater is looked up from the context on each new row instead of being cached
			// like the battery adapter's.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(Layouts.row_text_layout, parent, false);

            return v;
		}
	}
	
	/**
	 * Attached to each row view in bindView so click handlers can recover the row's _ID and cursor
	 * position from the view alone.
	 */
	class ReplyTag {
		int id;
		int position;
	}
	
	private void updateMessage(String id, String msg) {
		ContentValues values = new ContentValues();
		values.put("message", msg);
		// The id is passed as a bound selection argument, matching the string taken from the
		// editor result.
		int numRowsUpdated = getActivity().getContentResolver().update(
				AliasStore.PRESET_REPLIES_URI,
				values,
				BaseColumns._ID + "=?",
				new String[] { id });
		// Anything other than exactly one changed row is logged, for example 0 when the row was
		// deleted while the editor was open.
		if (numRowsUpdated != 1) {
			Log.e(TAG, "Update failed: " + values.toString());
		}
	}
}
