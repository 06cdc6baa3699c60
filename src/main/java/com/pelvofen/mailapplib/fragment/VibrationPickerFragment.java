/*
 * Lets the user pick a vibration pattern, or none, for one alert record and writes each choice
 * straight to the content provider. One merged list shows a silent row, an optional section of
 * user-recorded patterns with a record row, and then the built-in patterns, filled by two cursor
 * loaders. Taps play the pattern, update the shared fields vibrateId, vibrateOnSound and
 * selectedId, and call persistSelection. Long-presses on recorded patterns open a contextual
 * action mode for deleting or editing them. onCreate must run before onActivityCreated, because
 * the adapters and argument state it sets are used to build the rows.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import common.widget.list.merge.RowBuilder;
import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.PebbleActions;
import core.mail.app.Plurals;
import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.customviews.SoundRow;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

public class VibrationPickerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = VibrationPickerFragment.class.getName();

	/**
	 * Loader ids come from the class hash, so the two ids differ by one and onCreateLoader,
	 * onLoadFinished and onLoaderReset can tell the built-in query from the user-recorded one.
	 */
	private static final int defaultLoaderId = VibrationPickerFragment.class.hashCode();
	private static final int customLoaderId = VibrationPickerFragment.class.hashCode() + 1;

	/**
	 * Id of the chosen pattern, written to the alert row by persistSelection and returned to the
	 * caller by returnResult.
	 */
	private String vibrateId;
	/**
	 * Stored as 1 or 0 in the alert row. Rows show their check mark only while this is true, and
	 * the silent row shows its mark only while it is false.
	 */
	private boolean vibrateOnSound;
	/**
	 * 0 writes the vibrateId and vibrateOnSound columns. Any other value writes the
	 * accessoryVibrateId and accessoryIsVibrate columns instead.
	 */
	private int vibrationType = 0;
	private int alertType;

	private RowBuilder mergeAdapter;
	private VibrationCursorAdapter defaultAdapter;
	private VibrationCursorAdapter customAdapter;
	/**
	 * Shared by both adapters: each adapter's setSelectedId writes this one field, so whichever
	 * call runs last decides which row in either list shows the check mark.
	 */
	private String selectedId;
	/**
	 * Alert row id taken from the arguments. A value of "-1" makes persistSelection write nothing.
	 */
	private String recordId;
	/**
	 * Kept so that toggleSilent and setSilent can reach the silent row's check image after the row
	 * has been added to the merged list.
	 */
	private View silentRow;

	private ActionMode actionMode;
	/**
	 * Set in onPrepareActionMode and stays null until an action mode has been prepared, which is
	 * why setEditMenuVisible checks for null.
	 */
	MenuItem editMenuItem;

	private final RowLongClickListener longClickListener = new RowLongClickListener();
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(Menus.context_choose_vibration, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Starting the action mode runs this method before the long-click handler calls
			// setEditMenuVisible, so editMenuItem is already set when visibility is first changed.
			mergeAdapter.notifyDataSetChanged();
			editMenuItem = mode.getMenu().findItem(Ids.menu_edit);
			return false;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == Ids.menu_delete) {
				Log.i(TAG, "delete");
				deleteSelected();
				return true;
			} else if (item.getItemId() == Ids.menu_edit) {
				Log.i(TAG, "delete");
				editSelected();
				return true;
			} else {
				mode.finish();
				return false;
			}
		}

		private void deleteSelected() {
			// Keys of the custom adapter's selection map are the _id strings of the long-pressed
			// recorded patterns.
			Set<String> toDelete = customAdapter.selectedIds.keySet();
			if (toDelete.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
				return;
			}
			for (String deleteId : toDelete) {
				Objects.requireNonNull(getActivity()).getContentResolver().delete(AliasStore.VIBRATE_URI, "_id=?", new String[]{deleteId});
				customAdapter.notifyDataSetChanged();
			}
			UiUtils.showToast(getActivity(), getString(Strings.deleted), Toast.LENGTH_SHORT);
			// Finishing the mode triggers onDestroyActionMode, which clears the selection map and
			// refreshes the list.
			actionMode.finish();
		}

		private void editSelected() {
			Set<String> toEdit = customAdapter.selectedIds.keySet();
			String[] ids = new String[toEdit.size()];
			ids = toEdit.toArray(ids);
			if (ids.length == 0) {
				Log.i(TAG, "nothing selected to edit");
				return;
			}
			// Only one id is edited even if several are selected. Hashtable keys have no defined
			// order, so "first" can be any selected id.
			String editId = ids[0];
			Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver()
					.query(AliasStore.VIBRATE_URI,
							null,
							"_id=?",
							new String[]{editId},
							null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.i(TAG, "cursor empty nothing to edit");
				if (cursor != null) cursor.close();
				return;
			}
			cursor.moveToFirst();
			// The recording activity gets the row's id, name and pattern as extras, so it opens
			// with the existing recording filled in.
			Intent intent = new Intent(Intent.makeMainActivity(new ComponentName(getActivity(), RecordVibrationActivity.class)));
			intent.putExtra("extra_id1", editId);
			int i = cursor.getColumnIndex("name");
			String vibrateName = cursor.getString(i);
			intent.putExtra("extra_name", vibrateName);

			i = cursor.getColumnIndex("pattern");
			String vibratePattern = cursor.getString(i);
			intent.putExtra("extra_pattern", vibratePattern);
			cursor.close();

			startActivity(intent);
			UiUtils.showToast(getActivity(), getString(Strings.deleted), Toast.LENGTH_SHORT);
			actionMode.finish();
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the field only if it still refers to this mode, so a newer action mode that
			// has already replaced it is not dropped.
			if (actionMode == mode) {
				actionMode = null;
			}
			customAdapter.selectedIds.clear();
			mergeAdapter.notifyDataSetChanged();

			Log.i(TAG, "destroyed");
		}
	};

	private void setupAdapters() {

		// Row order: spacer, silent row, then the user section (header, record row, recorded
		// patterns, spacer) only when custom is enabled, then the built-in header, built-in
		// patterns and two spacers.
		mergeAdapter.add(PebbleActions.Rows.createSpacer(getActivity()));
		// No vibration
		addSilentRow();
		// User recorded vibrations
		if (AppConstants.customEnabled) {
			mergeAdapter.addItem(PebbleActions.Rows.createHeader(getActivity(), Strings.user_custom_vibrations), false);
			addRecordRow();
			mergeAdapter.addAdapter(customAdapter);
			mergeAdapter.add(PebbleActions.Rows.createSpacer(getActivity()));
		}
		// Built-in vibration patterns
		mergeAdapter.addItem(PebbleActions.Rows.createHeader(getActivity(), Strings.vibration_patterns), false);
		mergeAdapter.addAdapter(defaultAdapter);
		mergeAdapter.add(PebbleActions.Rows.createSpacer(getActivity()));
		mergeAdapter.add(PebbleActions.Rows.createSpacer(getActivity()));
	}

	private void addSilentRow() {
		LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = Objects.requireNonNull(inflater).inflate(Layouts.row_sound_layout, null);
		// Hide the icon
		ImageView icon = row.findViewById(Ids.img_icon);
		icon.setVisibility(View.INVISIBLE);
		// Set the label
		TextView txt = row.findViewById(Ids.txt);
		txt.setText(Strings.none);
		// Check state?
		ImageView img = row.findViewById(Ids.img_check);
		// Reads vibrateOnSound as set from the arguments in onCreate, so the silent row starts
		// checked when vibration is off.
		if (!vibrateOnSound) {
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.INVISIBLE);
		}
		// The view id is what onListItemClick uses to recognise this row.
		row.setId(Ids.silent);
		silentRow = row;
		mergeAdapter.addItem(row, true);
	}

	private void addRecordRow() {
		View row = PebbleActions.Rows.createRow(getActivity(), Strings.record_my_own, "", 0);
		// The id lets onListItemClick send taps on this row to openRecordActivity.
		row.setId(Ids.record_my_own);
		PebbleActions.Rows.createRow(getActivity(), Strings.record_my_own, "", 0);
		mergeAdapter.addItem(row, true);
	}


	/**
	 * Launches the recording activity when the record row is pressed.
	 */
	private void openRecordActivity() {
		UiUtils.startActivity(getActivity(), RecordVibrationActivity.class);
	}

	private void onSilentRowTapped() {
		// Toggles only when something is currently selected: vibration is on, or either adapter's
		// selection map holds an entry with value 1. With nothing selected, a repeat tap on the
		// already-checked silent row is only logged.
		if (vibrateOnSound
				|| defaultAdapter.selectedIds.containsValue(1)
				|| customAdapter.selectedIds.containsValue(1)) {
			toggleSilent();
			defaultAdapter.selectedIds.clear();
		} else {
			Log.i(TAG, "double tap on silent row");
		}
	}

	private void onPatternRowClicked(View v) {

		// Both adapters are reset first. Because they share selectedId, only the later
		// setSelectedId call on the owning adapter decides the final value.
		customAdapter.setSelectedId("-1");
		defaultAdapter.setSelectedId("-1");
		// The tag was set in bindView. Its checked flag is true only for rows from the custom
		// adapter, since only that adapter has check mode enabled, so it tells which cursor the
		// position belongs to.
		VibrationCursorAdapter.RowTag data = (VibrationCursorAdapter.RowTag) v.getTag();
		Cursor c;
		if (data.checked) {
			c = customAdapter.getCursor();
		} else {
			c = defaultAdapter.getCursor();
		}

		// Moves the owning adapter's cursor to the tapped row's position before reading its
		// pattern and _id.
		c.moveToPosition(data.position);
		String pattern = c.getString(c.getColumnIndex("pattern"));
		playPattern(pattern);
		String id = c.getString(c.getColumnIndex("_id"));
		if (data.checked) {
			customAdapter.setSelectedId(id);
		} else {
			defaultAdapter.setSelectedId(id);
		}

		// Remember the chosen vibration
		vibrateId = id;
		persistSelection();
	}

	private void playPattern(String pattern) {
		PebbleActions.vibrate(Objects.requireNonNull(getActivity()).getApplicationContext(), ((AliasStore.PatternUris) null).forPattern(pattern), -1);
	}

	private void setSilent(boolean isSilent) {
		ImageView img = silentRow.findViewById(Ids.img_check);
		// Parameter false checks the silent row, clears the shared selection and turns vibration
		// off. Parameter true hides the silent mark and turns vibration on.
		if (!isSilent) {
			img.setVisibility(View.VISIBLE);
			defaultAdapter.setSelectedId("-1");
			vibrateOnSound = false;
		} else {
			img.setVisibility(View.INVISIBLE);
			vibrateOnSound = true;
		}
		persistSelection();
	}

	private void toggleSilent() {
		ImageView img = silentRow.findViewById(Ids.img_check);
		// The visibility of the check image stands in for the current state: a hidden mark counts
		// as vibration on, so the toggle switches to silent, and a visible mark switches back.
		boolean isSilent = (img.getVisibility() != View.VISIBLE);
		if (isSilent) {
			img.setVisibility(View.VISIBLE);
			defaultAdapter.setSelectedId("-1");
			vibrateOnSound = false;
		} else {
			img.setVisibility(View.INVISIBLE);
			vibrateOnSound = true;
		}
		persistSelection();
	}

	private void persistSelection() {
		// Returns early when recordId is "-1", so no alert row is written.
		if (recordId.equals("-1")) return;
		Uri alertUri = AliasStore.Alerts.getAlertUrisForType(alertType);
		ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
		ContentValues values = new ContentValues();
		// Example: vibration_type 1 with vibrateOnSound true writes accessoryVibrateId and
		// accessoryIsVibrate=1 to the row whose _id equals recordId.
		if (vibrationType == 0) {
			values.put("vibrateId", vibrateId);
			values.put("vibrateOnSound", vibrateOnSound ? 1 : 0);
		} else {
			values.put("accessoryVibrateId", vibrateId);
			values.put("accessoryIsVibrate", vibrateOnSound ? 1 : 0);
		}
		if (alertUri != null) {
			if (resolver.update(alertUri,
					values,
					"_id=?",
					new String[]{recordId}) == 1) {
				// The settings copy is written only when exactly one alert row was updated.
				if (AppConstants.syncEnabled) persistSoundSettings();
			} else {
				Log.e(TAG, "problem");
			}
		}
	}

	private void persistSoundSettings() {
		ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
		ContentValues values = new ContentValues();
		values.put("vibrateId", vibrateId);
		values.put("vibrateOnSound", vibrateOnSound);
		Uri settingsUri = AliasStore.Alerts.getAlertUrisForType(alertType);
		if (settingsUri != null) {
			// The null selection applies these values to every row under the alert-type URI.
			// vibrateOnSound is put as a Boolean here, not as 1 or 0.
			int retval = resolver.update(settingsUri, values, null, null);
			if (retval <= 0) Log.i(TAG, "update error: " + values);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);

		// Rows are routed by view id: the silent and record rows carry fixed ids set when they
		// were built, and every other row is a pattern row from one of the cursor adapters.
		int _id = v.getId();
		if (_id == Ids.silent) {
			onSilentRowTapped();
		} else if (_id == Ids.record_my_own) {
			openRecordActivity();
		} else {
			onPatternRowClicked(v);
			// Runs after onPatternRowClicked, so vibrateOnSound becomes true and the silent mark
			// is hidden. This triggers a second persistSelection carrying the new flag.
			setSilent(true);
		}
	}

	public void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("vibrate_id", vibrateId);
		// The flag is sent as a boolean extra here, although the fragment receives it from its
		// arguments as an int.
		intent.putExtra("vibrate_on_sound", vibrateOnSound);
		Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// Both loaders query the same URI and differ only in the user_created filter: 0 for
		// built-in patterns and 1 for recorded ones.
		if (id == defaultLoaderId) {
			return new CursorLoader(Objects.requireNonNull(getActivity()),
					AliasStore.VIBRATE_URI,
					null,
					"user_created=0"
					, null, null);
		} else if (id == customLoaderId) {
			return new CursorLoader(Objects.requireNonNull(getActivity()),
					AliasStore.VIBRATE_URI,
					null,
					"user_created=1"
					, null, null);
		}
		// Any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		int id = loader.getId();
		if (id == defaultLoaderId) {
			// Each finished cursor goes to its own adapter, and the merged list shows it in that
			// adapter's section.
			defaultAdapter.swapCursor(cursor);
		} else if (id == customLoaderId) {
			customAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		int id = loader.getId();
		if (id == defaultLoaderId) {
			// Swapping in null lets the adapter drop its reference to the cursor the loader is
			// about to close.
			defaultAdapter.swapCursor(null);
		} else if (id == customLoaderId) {
			customAdapter.swapCursor(null);
		}
	}

	public void setEditMenuVisible(Boolean visible) {
		if (editMenuItem == null) {
			return;
		}
		if (visible) {
			editMenuItem.setVisible(true);
		} else {
			editMenuItem.setVisible(false);
		}
	}


	/**
	 * Long-presses count only on recorded-pattern rows, whose tag has checked set. Each press
	 * toggles that row's _id in the selection and starts the action mode on the first press. The
	 * edit item stays visible while at most one row is selected. Example: a second selected row
	 * makes the count 2, so edit is hidden and the title uses the plural for 2.
	 */
	private class RowLongClickListener implements AdapterView.OnItemLongClickListener {

		// Called when the user long-clicks on someView
		@Override
		public boolean onItemLongClick(AdapterView<?> parent,
									   View v,
									   int position,
									   long id) {
			// Work out adapter
			VibrationCursorAdapter.RowTag data = (VibrationCursorAdapter.RowTag) v.getTag();
			// Work out if custom
			if (data != null && data.checked) {
				// Start the CAB using the ActionMode.Callback defined above
				// If the selected item has an ID, lets get it, and then add to array
				Cursor c = (Cursor) customAdapter.getItem(data.position);
				int vibrationId = c.getInt(c.getColumnIndex("_id"));
				customAdapter.toggleSelection(Integer.toString(vibrationId));
				if (actionMode == null) {
					actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
				}
				int currentSelectionCount = customAdapter.selectedIds.keySet().size();
				if (currentSelectionCount > 1) {
					setEditMenuVisible(Boolean.FALSE);
				} else {
					setEditMenuVisible(Boolean.TRUE);
				}
				String title = getResources().getQuantityString(Plurals.secs, currentSelectionCount, currentSelectionCount);
				actionMode.setTitle(title);
			}
			return true;
		}
	}


	class VibrationCursorAdapter extends CursorAdapter {

		/**
		 * Maps a row's _id to 1 while that row is selected in the action mode. The value 1 is what
		 * onSilentRowTapped looks for.
		 */
		final Hashtable<String, Integer> selectedIds;
		private final LayoutInflater inflater;
		private boolean checkMode;

		VibrationCursorAdapter(Context context) {
			super(context, null, 0);
			selectedIds = new Hashtable<>();
			inflater = LayoutInflater.from(context);
			// Sets the fragment's shared selectedId, so each new adapter resets it to "" until
			// setSelectedId is called.
			selectedId = "";
		}

		// User created
		private void enableCheckMode() {
			checkMode = true;
		}

		void setSelectedId(String selected) {
			selectedId = selected;
			notifyDataSetChanged();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(Layouts.row_sound_layout, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RowTag tag = new RowTag();
			// The tag records the cursor position and whether this is the custom adapter, so the
			// click and long-click handlers can find the row's data in the correct cursor.
			tag.position = cursor.getPosition();
			tag.checked = checkMode;
			view.setTag(tag);
			// Get the values
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));

			// Set the label
			TextView txt = view.findViewById(Ids.txt);
			txt.setText(name);

			// Set the check mark
			ImageView img = view.findViewById(Ids.img_check);
			// A row is marked as chosen only when its _id matches the shared selectedId and
			// vibration is on.
			if (selectedId.equals(id) && vibrateOnSound) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}
			int position = cursor.getPosition();
			boolean actionModeOn = (checkMode);
			// The selection highlight always reads the custom adapter's map, whichever adapter is
			// binding the row.
			boolean currentRowSelected = customAdapter.selectedIds.containsKey(id);

			((SoundRow) view).setChecked(currentRowSelected);
			view.refreshDrawableState();
		}

		void toggleSelection(String id) {
			if (!customAdapter.selectedIds.containsKey(id)) {
				// Adds the id with value 1 if it is absent and removes it otherwise.
				// notifyDataSetChanged then rebinds the rows so the highlight updates.
				customAdapter.selectedIds.put(id, 1);
			} else {
				customAdapter.selectedIds.remove(id);
			}
			notifyDataSetChanged();
		}

		class RowTag {
			int position;
			boolean checked;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		return inflater.inflate(Layouts.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Context menu for these items
		ListView list = getListView();
		list.setSelector(android.R.color.transparent);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setOnItemLongClickListener(longClickListener);
		setupAdapters();
		setListAdapter(mergeAdapter);

		LoaderManager loaderManager = Objects.requireNonNull(getActivity()).getSupportLoaderManager();
		loaderManager.initLoader(defaultLoaderId, null, this);
		loaderManager.initLoader(customLoaderId, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// The result is set before finish so the calling activity receives the chosen
			// vibration.
			returnResult();
			Objects.requireNonNull(getActivity()).finish();
			return true;
		}
		Log.w(TAG, "Unknown command: " + itemId);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapters are created here because onActivityCreated adds them to the merged list and
		// the loaders fill them.
		mergeAdapter = new RowBuilder();
		defaultAdapter = new VibrationCursorAdapter(getActivity());
		customAdapter = new VibrationCursorAdapter(getActivity());
		// Only the recorded-pattern adapter gets check mode. bindView copies that flag into each
		// row tag, and the click and long-click handlers use it to find the owning adapter.
		customAdapter.enableCheckMode();

		Bundle extras = getArguments();
		if (extras != null) {
			recordId = extras.getString("id");
			vibrateId = extras.getString("vibrate_id");
			// The flag arrives as an int, and only 1 turns vibration on. A missing key reads as 0,
			// so vibration stays off.
			vibrateOnSound = (extras.getInt("vibrate_on_sound") == 1);
			vibrationType = extras.getInt("vibration_type", 0);
			defaultAdapter.setSelectedId(vibrateId);
			customAdapter.setSelectedId(vibrateId);
			alertType = extras.getInt("alert_type");
		}
		// There is a menu we would like to see
		setHasOptionsMenu(true);
	}
}
