/*
 * Edits one stored popup style. A CursorLoader queries PopupFormats.CONTENT_URI for the row whose
 * _id comes from the fragment arguments, copies its columns into the PopupStyle held in settings,
 * then builds a list of setting rows from those values. Clicking a row opens a color picker or a
 * dialog fragment; that dialog's listener writes the chosen value back into settings and updates
 * the row's preview. The save menu item writes settings back to the same row and finishes the
 * activity, and preview shows a sample popup built from settings. On recreation, settings come
 * back from the instance-state Bundle, the rows are rebuilt from them without a new query, and
 * open dialog fragments found by tag get this instance's listeners.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import core.mail.app.Ids;
import core.mail.app.AppConstants;
import core.mail.app.Layouts;
import core.mail.app.Menus;
import core.mail.app.PebbleActions;
import core.mail.app.PebbleActions.Rows;
import core.mail.app.Strings;
import core.mail.app.data.PopupFormats;
import core.mail.app.dialog.ButtonRowStyleDialog;
import core.mail.app.dialog.ButtonStyleDialog;
import core.mail.app.dialog.SizeDialog;
import core.mail.app.dialog.TransparencyDialog;
import core.common.util.UiUtils;
import common.widget.list.merge.RowBuilder;

import java.util.Objects;

public class PopupEditorFragment
	extends androidx.fragment.app.ListFragment
	implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Built from the identity hash of the Class object, so it is one fixed loader id for this
     * fragment class within a running process.
     */
    private static final int LOADER_ID = PopupEditorFragment.class.hashCode();
    private static final String LOG_TAG = PopupEditorFragment.class.getName();
    /**
     * The same tag is used when the transparency dialog is shown and when reattachDialogs looks it
     * up after recreation, so the two must stay equal.
     */
    private static final String TRANSPARENCY_DIALOG_TAG = "TAG_DIALOG_transparency";

    /**
     * Serves directly as the list adapter once populateRows has appended the rows to it.
     */
    private final RowBuilder rowBuilder = new RowBuilder();
    /**
     * The dialog fragment currently shown, if any; dismissDialogs closes it before another opens,
     * and every listener sets it back to null after handling a pick or cancel.
     */
    private DialogFragment activeDialog;
    private View buttonColorRow;
    private View buttonRowStyleRow;
    private View buttonStyleRow;
    private View buttonTextRow;
    /**
     * The last color picker opened; it is a plain dialog, not a fragment, so reattachDialogs never
     * restores it.
     */
    private net.margaritov.preference.colorpicker.ColorPickerDialog colorDialog;
    /**
     * Loader result; populateRows itself reads only from settings, so this is needed only until
     * loadFromCursor has copied the values.
     */
    private Cursor cursor;
    /**
     * The _id value used as the single selection argument both in the loader query and in the
     * update in saveToDatabase.
     */
    private String editId;
    private View messageColorRow;
    private View messageSizeRow;
    private final MessageSizeListener messageSizeListener = new MessageSizeListener();
    /**
     * Working copy of the style; every edit lands here and reaches the database only through
     * saveToDatabase.
     */
    private final PopupStyle settings = new PopupStyle();
    private View subjectColorRow;
    private View subjectSizeRow;
    private final SubjectSizeListener subjectSizeListener = new SubjectSizeListener();
    private final ButtonRowStyleListener buttonRowStyleListener = new ButtonRowStyleListener();
    private final ButtonStyleListener buttonStyleListener = new ButtonStyleListener();
    private View titleColorRow;
    private View titleSizeRow;
    private final TitleSizeListener titleSizeListener = new TitleSizeListener();
    private View transparencyRow;
    private final TransparencyPickerListener transparencyListener = new TransparencyPickerListener();
    private View roundedCornersRow;
    private View dividerRow;

    /**
     * Output the list of rows we want to display.
     */
    private void populateRows() {
	// Each clickable row's view is kept in a field so listeners can later find its preview child,
	// and each gets an id that onListItemClick switches on; clickable rows go through addItem with
	// true, spacers and footers through add.
	View separator;

	separator = Rows.createSpacer(getActivity());
	rowBuilder.add(separator);

	// Stored transparency runs 0 to 255, so it is turned into opacity and scaled to a whole
	// percent; for bgTransparency 64, alpha is 191 and 191 * 100 / 255 = 74 after integer
	// division.
	int alpha = 255 - settings.bgTransparency;
	alpha = (alpha * 100) / 255;
	transparencyRow = Rows.createRow(getActivity(),
	                         Strings.transparency,
	                         alpha + "%", 0);
	transparencyRow.setId(Ids.transparency);
	rowBuilder.addItem(transparencyRow, true);

	roundedCornersRow = Rows.createCheckRow(getActivity(),
	                           Strings.rounded_corners, 0);
	roundedCornersRow.setId(Ids.rounded_corners);
	// The checkbox sits inside the row under Ids.chk; its starting state mirrors settings, and
	// toggleRoundedCorners later flips the same view.
	CompoundButton cb = (CompoundButton)roundedCornersRow.findViewById(Ids.chk);
	cb.setChecked(settings.roundedCorners);
	rowBuilder.addItem(roundedCornersRow, true);

	dividerRow = Rows.colorRow(Objects.requireNonNull(getActivity()),
	                         Strings.divider_color);
	dividerRow.setId(Ids.divider_color);
	// Color rows show their value as the background of the Ids.lyt_preview child, which the color
	// listeners repaint after a pick.
	TextView tv = (TextView)dividerRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.dividerColor);
	rowBuilder.addItem(dividerRow, true);

	titleColorRow = Rows.colorRow(getActivity(), Strings.title_text_color);
	titleColorRow.setId(Ids.title_text_color);
	tv = (TextView)titleColorRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.titleTextColor);
	rowBuilder.addItem(titleColorRow, true);

	// The result of SizeFormat.format is passed to getString here, so it is a string resource id;
	// the size listeners pass the same kind of value to setText.
	titleSizeRow = Rows.createRow(getActivity(),
	                      Strings.title_text_size,
	                      getString(PopupFormats.Labels.SizeFormat.format(settings.titleTextSize)), 0);
	titleSizeRow.setId(Ids.title_text_size);
	rowBuilder.addItem(titleSizeRow, true);

	subjectColorRow = Rows.colorRow(getActivity(), Strings.subject_text_color);
	subjectColorRow.setId(Ids.subject_text_color);
	rowBuilder.addItem(subjectColorRow, true);
	// The preview color is set after addItem, which still shows because the row builder holds this
	// same view object.
	tv = (TextView)subjectColorRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.subjectTextColor);

	subjectSizeRow = Rows.createRow(getActivity(),
	                        Strings.subject_text_size,
	                        getString(PopupFormats.Labels.SizeFormat.format(settings.subjectTextSize)), 0);
	subjectSizeRow.setId(Ids.subject_text_size);
	rowBuilder.addItem(subjectSizeRow, true);

	messageColorRow = Rows.colorRow(getActivity(), Strings.message_text_color);
	messageColorRow.setId(Ids.message_text_color);
	rowBuilder.addItem(messageColorRow, true);
	tv = (TextView)messageColorRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.messageTextColor);

	messageSizeRow = Rows.createRow(getActivity(),
	                        Strings.message_text_size,
	                        getString(PopupFormats.Labels.SizeFormat.format(settings.messageTextSize)), 0);
	messageSizeRow.setId(Ids.message_text_size);
	rowBuilder.addItem(messageSizeRow, true);

	buttonRowStyleRow = Rows.createRow(getActivity(),
				   Strings.button_row_style,
				   getString(PopupFormats.Labels.RowStyleFormat.format(settings.buttonRowStyle)), 0);
	buttonRowStyleRow.setId(Ids.button_row_style);
	rowBuilder.addItem(buttonRowStyleRow, true);

	// Unlike the other rows, this one passes a hint string as the last argument instead of 0.
	buttonStyleRow = Rows.createRow(getActivity(),
				Strings.button_style,
				getString(PopupFormats.Labels.ButtonStyleFormat.format(settings.buttonStyle)),
				Strings.hint_popup_command_style);
	buttonStyleRow.setId(Ids.button_style);
	rowBuilder.addItem(buttonStyleRow, true);

	buttonColorRow = Rows.colorRow(getActivity(), Strings.button_color);
	buttonColorRow.setId(Ids.button_color);
	rowBuilder.addItem(buttonColorRow, true);
	tv = (TextView)buttonColorRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.buttonColor);

	buttonTextRow = Rows.colorRow(getActivity(), Strings.button_text_color);
	buttonTextRow.setId(Ids.button_text_color);
	rowBuilder.addItem(buttonTextRow, true);
	tv = (TextView)buttonTextRow.findViewById(Ids.lyt_preview);
	tv.setBackgroundColor(settings.buttonTextColor);

	separator = Rows.createSpacer(getActivity());
	rowBuilder.add(separator);

	// The footer and the bottom row go through add, like the spacers, not addItem.
	View footer = Rows.createFooter(getActivity(), Strings.popup_editor_footer);
	rowBuilder.add(footer);

	footer = Rows.bottomRow(getActivity());
	rowBuilder.add(footer);
    }

    /**
     * Load the style information from the loaded database record.
     */
    private void loadFromCursor() {
	// Reads the cursor's current row by column name, so the cursor must already be positioned, as
	// onLoadFinished does with moveToFirst. Title fields come from the sender_* columns and the
	// divider from separator_color; buildContentValues writes the same names and the two must stay
	// in step. corners reads true only when it equals exactly 1.
	settings.description = cursor.getString(cursor.getColumnIndex("desc"));
	settings.bgTransparency = cursor.getInt(cursor.getColumnIndex("bg_transparency"));
	settings.bgFile = cursor.getString(cursor.getColumnIndex("bg_file"));
	settings.bgFileType = cursor.getInt(cursor.getColumnIndex("bg_file_type"));
	settings.roundedCorners = cursor.getInt(cursor.getColumnIndex("corners")) == 1;
	settings.dividerColor = cursor.getInt(cursor.getColumnIndex("separator_color"));

	settings.titleTextColor = cursor.getInt(cursor.getColumnIndex("sender_text_color"));
	settings.titleTextSize = cursor.getInt(cursor.getColumnIndex("sender_text_size"));
	settings.subjectTextColor = cursor.getInt(cursor.getColumnIndex("subject_text_color"));
	settings.subjectTextSize = cursor.getInt(cursor.getColumnIndex("subject_text_size"));
	settings.messageTextColor = cursor.getInt(cursor.getColumnIndex("message_text_color"));
	settings.messageTextSize = cursor.getInt(cursor.getColumnIndex("message_text_size"));
	settings.buttonTextColor = cursor.getInt(cursor.getColumnIndex("button_text_color"));
	settings.buttonColor = cursor.getInt(cursor.getColumnIndex("button_color"));
	settings.buttonRowStyle = cursor.getInt(cursor.getColumnIndex("button_row_style"));
	settings.buttonStyle = cursor.getInt(cursor.getColumnIndex("button_style"));
    }

    /**
     * Each dismiss sits in its own try so a failure closing the first dialog still lets the color
     * picker close; exceptions are only printed, and neither reference is cleared here.
     */
    private void dismissDialogs() {
	try {
	    if (activeDialog != null) {
		activeDialog.dismiss();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	try {
	    if (colorDialog != null) {
		colorDialog.dismiss();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    /**
     * Finishes the host activity without writing settings, so any unsaved edits are dropped.
     */
    private void closeEditor() {
	Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Preview the style.
     */
    private void showPreview() {
	Log.i(LOG_TAG, "");

	// Shows a sample popup drawn from the current unsaved settings with fixed sample sender,
	// subject and message texts; nothing is written.
	PebbleActions.showPopupSample(getActivity(), settings,
				      getString(Strings.popup_editor_sample_sender),
				      getString(Strings.popup_editor_sample_subject),
				      getString(Strings.popup_editor_sample_message));
    }

    /**
     * Update the database record with the current style.
     */
    private void saveToDatabase() {
	Log.i(LOG_TAG, "");

	ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
	ContentValues values = buildContentValues();
	// Updates only the row matching editId; a count other than 1 means no row or more than one was
	// touched.
	int n = cr.update(PopupFormats.CONTENT_URI, values,
	                  "_id=?",
	                  new String[]{editId});
	if (n != 1) {
	    // A failed update is only logged with the values that were sent.
	    Log.i(LOG_TAG, "error: " + values);
	}
	// The activity finishes whether or not the update succeeded.
	getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// Stores every settings field so onCreate can restore them before the rows are rebuilt.
	saveToBundle(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	// Dispatch is on the view id that populateRows gave each row; spacers and footers have none of
	// these ids and land in the final error log.
	final int vid = v.getId();
	if (vid == Ids.transparency) {
	    showTransparencyDialog();
	} else if (vid == Ids.divider_color) {
	    pickDividerColor();
	} else if (vid == Ids.rounded_corners) {
	    toggleRoundedCorners();
	} else if (vid == Ids.title_text_color) {
	    pickTitleColor();
	} else if (vid == Ids.title_text_size) {
	    showTitleSizeDialog();
	} else if (vid == Ids.subject_text_color) {
	    pickSubjectColor();
	} else if (vid == Ids.subject_text_size) {
	    showSubjectSizeDialog();
	} else if (vid == Ids.message_text_color) {
	    pickMessageColor();
	} else if (vid == Ids.message_text_size) {
	    showMessageSizeDialog();
	} else if (vid == Ids.button_color) {
	    pickButtonColor();
	} else if (vid == Ids.button_text_color) {
	    pickButtonTextColor();
	} else if (vid == Ids.button_row_style) {
	    showButtonRowStyleDialog();
	} else if (vid == Ids.button_style) {
	    showButtonStyleDialog();
	} else {
	    Log.e(LOG_TAG, "error");
	}
	// The view id, not the adapter's row id, is what gets passed on as the id argument.
	super.onListItemClick(l, v, position, vid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	((androidx.appcompat.app.AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(Strings.popup_editor);

	// On first creation the record must be queried and the rows are built in onLoadFinished; after
	// recreation settings were already restored in onCreate, so the rows are built straight from
	// them.
	if (savedInstanceState == null) {
	    getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	} else {
	    // configuration change
	    populateRows();
	    setListAdapter(rowBuilder);
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// onCreate runs before onActivityCreated, so settings are filled here before populateRows
	// reads them there.
	if (savedInstanceState != null) {
	    restoreFromBundle(savedInstanceState);
	    // Must follow the restore so that any dialog restored by the fragment manager reports back
	    // into this instance's listeners.
	    reattachDialogs();
	}
	// Read from the arguments on every creation, not from the saved state, so the record id
	// survives recreation through the fragment's arguments.
	editId = Objects.requireNonNull(getArguments()).getString(AppConstants.EXTRA_ID);
	setHasOptionsMenu(true);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
	Log.i(LOG_TAG, "onLoadFinished(): Finishing");
	// Kept so loadFromCursor can read it; onLoaderReset clears it.
	cursor = data;
	// The query selects a single _id, so only the first row is read. A record that is gone
	// leaves the list empty.
	if (!cursor.moveToFirst()) return;
	// Copy the row into settings first, since populateRows reads only from settings.
	loadFromCursor();

	populateRows();
	setListAdapter(rowBuilder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// The inflated menu supplies the save and preview items that onOptionsItemSelected handles.
	inflater.inflate(Menus.fragment_popup_editor, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			      Bundle savedInstanceState) {
	Log.i(LOG_TAG, "onCreateView()");

	// ListFragment looks for a ListView with id android.R.id.list in this layout; false leaves
	// attaching to the fragment's container.
	View root = inflater.inflate(Layouts.list, container, false);
	return root;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
	Log.i(LOG_TAG, "onCreateLoader: Loading");
	// A null projection returns every column, which loadFromCursor then reads by name; the
	// selection limits the result to the row with editId.
	return new androidx.loader.content.CursorLoader(Objects.requireNonNull(getActivity()), PopupFormats.CONTENT_URI, null,
	                                 "_id=?",
	                                 new String[]{editId}, null);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
	Log.i(LOG_TAG, "onLoadFinished(): reset");
	// Only the cursor reference is dropped; values already copied into settings stay.
	cursor = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	final int itemId = item.getItemId();
	// The up button leaves without saving, the same as closeEditor.
	if (itemId == android.R.id.home) {
	    closeEditor();
	    return true;
	} else if (itemId == Ids.menu_save) {
	    saveToDatabase();
	    return true;
	} else if (itemId == Ids.menu_preview) {
	    showPreview();
	    return true;
	}

	// pass on to item level processing
	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    /**
     * Plain holder for every style field, Parcelable so it can travel to other components such as
     * the preview.
     */
    public static class PopupStyle implements Parcelable {
	/**
	 * Package access, unlike the other fields.
	 */
	String description;                     // user readable description

	/**
	 * 0 to 255; the transparency row and dialog show 255 minus this value.
	 */
	public int bgTransparency;

	public String bgFile;                   // filename of background image

	public int bgFileType;

	/**
	 * Stored as 1 or 0 in the database, the Bundle and the Parcel.
	 */
	public boolean roundedCorners;

	public int dividerColor;

	public int titleTextColor;

	public int titleTextSize;

	public int subjectTextColor;

	public int subjectTextSize;

	public int messageTextColor;

	public int messageTextSize;

	public int buttonColor;

	public int buttonTextColor;

	public int buttonRowStyle;

	public int buttonStyle;

	public PopupStyle() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding a field means adding
	 * it at the same place in both.
	 */
	PopupStyle(Parcel in) {
	    description = in.readString();
	    bgTransparency = in.readInt();
	    bgFile = in.readString();
	    bgFileType = in.readInt();
	    // Only 1 restores true, matching the 1 or 0 that writeToParcel writes.
	    roundedCorners = in.readInt() == 1;

	    dividerColor = in.readInt();
	    titleTextColor = in.readInt();
	    titleTextSize = in.readInt();
	    subjectTextColor = in.readInt();
	    subjectTextSize = in.readInt();
	    messageTextColor = in.readInt();
	    messageTextSize = in.readInt();
	    buttonColor = in.readInt();
	    buttonTextColor = in.readInt();
	    buttonRowStyle = in.readInt();
	    buttonStyle = in.readInt();
	}

	@Override
	public int describeContents() {
	    return PopupStyle.class.hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(description);
	    dest.writeInt(bgTransparency);
	    dest.writeString(bgFile);
	    dest.writeInt(bgFileType);
	    dest.writeInt(roundedCorners ? 1 : 0);

	    dest.writeInt(dividerColor);
	    dest.writeInt(titleTextColor);
	    dest.writeInt(titleTextSize);
	    dest.writeInt(subjectTextColor);
	    dest.writeInt(subjectTextSize);
	    dest.writeInt(messageTextColor);
	    dest.writeInt(messageTextSize);
	    dest.writeInt(buttonColor);
	    dest.writeInt(buttonTextColor);
	    dest.writeInt(buttonRowStyle);
	    dest.writeInt(buttonStyle);
	}

	/**
	 * Android's Parcelable contract looks up this public static field to rebuild instances through
	 * the Parcel constructor.
	 */
	public static final Creator<PopupStyle> CREATOR
		= new Creator<PopupStyle>() {

	    @Override
	    public PopupStyle createFromParcel(Parcel source) {
		return new PopupStyle(source);
	    }

	    @Override
	    public PopupStyle[] newArray(int size) {
		return new PopupStyle[size];
	    }
	};
    }

    /*
    follow-on to restoreFromBundle()
     */
    private void reattachDialogs() {
	androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	Fragment f;

	if (null != (f = fm.findFragmentByTag(TRANSPARENCY_DIALOG_TAG))) {
	    activeDialog = (DialogFragment)f;
	    ((TransparencyDialog)activeDialog).setCallback(transparencyListener);
	}

	if (null != (f = fm.findFragmentByTag("TAG_DIALOG_title_SIZE"))) {
	    activeDialog = (DialogFragment)f;
	    ((SizeDialog)activeDialog).setCallback(titleSizeListener);
	}

	if (null != (f = fm.findFragmentByTag("TAG_DIALOG_subject_SIZE"))) {
	    activeDialog = (DialogFragment)f;
	    ((SizeDialog)activeDialog).setCallback(subjectSizeListener);
	}

	if (null != (f = fm.findFragmentByTag("TAG_DIALOG_message_SIZE"))) {
	    activeDialog = (DialogFragment)f;
	    ((SizeDialog)activeDialog).setCallback(messageSizeListener);
	}

	if (null != (f = fm.findFragmentByTag("TAG_DIALOG_button_row_style"))) {
	    activeDialog = (DialogFragment)f;
	    ((ButtonRowStyleDialog)activeDialog).setCallback(buttonRowStyleListener);
	}

	if (null != (f = fm.findFragmentByTag("TAG_DIALOG_button_style"))) {
	    activeDialog = (DialogFragment)f;
	    ((ButtonStyleDialog)activeDialog).setCallback(buttonStyleListener);
	}
    }

    /**
     * Save edit control settings to the bundle so it can be recreated.
     *
     * @param savedInstanceState - the bundle to save to
     */
    private void saveToBundle(Bundle savedInstanceState) {
	// Keys must match those in restoreFromBundle; the boolean is stored as 1 or 0 to match the
	// other formats.
	savedInstanceState.putString("mDesc",
	                             settings.description);
	savedInstanceState.putInt("mBgTransparency",
	                          settings.bgTransparency);
	savedInstanceState.putString("mBgFile",
	                             settings.bgFile);
	savedInstanceState.putInt("mBgFileType",
	                          settings.bgFileType);
	savedInstanceState.putInt("mRoundedCorners",
	                          settings.roundedCorners ? 1 : 0);

	savedInstanceState.putInt("mDividerColor",
	                          settings.dividerColor);
	savedInstanceState.putInt("mTitleTextColor",
	                          settings.titleTextColor);
	savedInstanceState.putInt("mTitleTextSize",
	                          settings.titleTextSize);
	savedInstanceState.putInt("mSubjectTextColor",
	                          settings.subjectTextColor);
	savedInstanceState.putInt("mSubjectTextSize",
	                          settings.subjectTextSize);
	savedInstanceState.putInt("mMessageTextColor",
	                          settings.messageTextColor);
	savedInstanceState.putInt("mMessageTextSize",
	                          settings.messageTextSize);
	savedInstanceState.putInt("mButtonTextColor",
	                          settings.buttonTextColor);
	savedInstanceState.putInt("mButtonColor",
	                          settings.buttonColor);
	savedInstanceState.putInt("mButtonRowStyle",
	                          settings.buttonRowStyle);
	savedInstanceState.putInt("mButtonStyle",
	                          settings.buttonStyle);
    }

    /**
     * Restore the style information from the saved bundle.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
	// A key missing from the Bundle yields 0 from getInt and null from getString, so a partly
	// filled Bundle gives zeroed fields rather than an error.
	settings.description = savedInstanceState.getString("mDesc");
	settings.bgTransparency = savedInstanceState.getInt("mBgTransparency");
	settings.bgFile = savedInstanceState.getString("mBgFile");
	settings.bgFileType = savedInstanceState.getInt("mBgFileType");
	settings.roundedCorners = savedInstanceState.getInt("mRoundedCorners") == 1;

	settings.dividerColor = savedInstanceState.getInt("mDividerColor");
	settings.titleTextColor = savedInstanceState.getInt("mTitleTextColor");
	settings.titleTextSize = savedInstanceState.getInt("mTitleTextSize");

	settings.subjectTextColor = savedInstanceState.getInt("mSubjectTextColor");
	settings.subjectTextSize = savedInstanceState.getInt("mSubjectTextSize");
	settings.messageTextColor = savedInstanceState.getInt("mMessageTextColor");
	settings.messageTextSize = savedInstanceState.getInt("mMessageTextSize");

	settings.buttonTextColor = savedInstanceState.getInt("mButtonTextColor");
	settings.buttonColor = savedInstanceState.getInt("mButtonColor");
	settings.buttonRowStyle = savedInstanceState.getInt("mButtonRowStyle");
	settings.buttonStyle = savedInstanceState.getInt("mButtonStyle");
    }

    /**
     * Column names mirror those read in loadFromCursor; the description and background file fields
     * go back unchanged because no row edits them.
     */
    private ContentValues buildContentValues() {
	ContentValues values = new ContentValues();

	values.put("desc", settings.description);
	values.put("bg_transparency", settings.bgTransparency);
	values.put("bg_file", settings.bgFile);
	values.put("bg_file_type", settings.bgFileType);
	values.put("corners", settings.roundedCorners ? 1 : 0);

	values.put("separator_color", settings.dividerColor);
	values.put("sender_text_color", settings.titleTextColor);
	values.put("sender_text_size", settings.titleTextSize);
	values.put("subject_text_color", settings.subjectTextColor);
	values.put("subject_text_size", settings.subjectTextSize);
	values.put("message_text_color", settings.messageTextColor);
	values.put("message_text_size", settings.messageTextSize);
	values.put("button_text_color", settings.buttonTextColor);
	values.put("button_color", settings.buttonColor);
	values.put("button_row_style", settings.buttonRowStyle);
	values.put("button_style", settings.buttonStyle);

	return values;
    }

    /**
     * Every color pick follows this pattern: close any open dialog, open a picker seeded with the
     * current color, and on each change store the color and repaint that row's preview.
     */
    private void pickButtonColor() {
	dismissDialogs();

	net.margaritov.preference.colorpicker.ColorPickerDialog picker =
		new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(), settings.buttonColor);
	picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {

	    @Override
	    public void onColorChanged(int color) {
		// ORing in 0xff000000 forces full opacity, so a picked 0x00336699 is stored as 0xff336699.
		settings.buttonColor = color | 0xff000000;
		View separator = buttonColorRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.buttonColor);
	    }
	});
	colorDialog = picker;
	picker.show();
    }

    private void showButtonRowStyleDialog() {
	dismissDialogs();

	// show with a transaction commits it itself; the tag is the one reattachDialogs looks for.
	androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
	activeDialog = ButtonRowStyleDialog.newInstance(buttonRowStyleListener);
	try {
	    activeDialog.show(ft, "TAG_DIALOG_button_row_style");
	} catch (Exception e) {
	    Log.e(LOG_TAG, e.toString());
	}
    }

    private void showButtonStyleDialog() {
	openButtonStyleDialog(buttonStyleListener);
    }

    private void pickButtonTextColor() {
	dismissDialogs();

	net.margaritov.preference.colorpicker.ColorPickerDialog picker =
		new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(),
	                                                            settings.buttonTextColor);
	picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {

	    @Override
	    public void onColorChanged(int color) {
		settings.buttonTextColor = color | 0xff000000;
		View separator = buttonTextRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.buttonTextColor);
	    }
	});
	colorDialog = picker;
	picker.show();
    }

    private void pickDividerColor() {
	dismissDialogs();
	
	// Unlike the other pickers, this one is assigned to colorDialog directly before its listener
	// is set.
	colorDialog = new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(), settings.dividerColor);
	colorDialog.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {
	    @Override
	    public void onColorChanged(int color) {
		settings.dividerColor = color | 0xff000000;
		View separator = dividerRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.dividerColor);
	    }
	});
	colorDialog.show();
    }

    private void pickMessageColor() {
	dismissDialogs();
	
	net.margaritov.preference.colorpicker.ColorPickerDialog picker =
		new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(), settings.messageTextColor);
	picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {
	    @Override
	    public void onColorChanged(int color) {
		settings.messageTextColor = color | 0xff000000;
		View separator = messageColorRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.messageTextColor);
	    }
	});
	colorDialog = picker;
	picker.show();
    }

    private void showMessageSizeDialog() {
	openSizeDialog("TAG_DIALOG_message_SIZE",
		       messageSizeListener);
    }

    /**
     * Needs no dialog: the checkbox is flipped in place and its new state is read back into
     * settings.
     */
    private void toggleRoundedCorners() {
	CompoundButton cb = roundedCornersRow.findViewById(Ids.chk);
	cb.setChecked(!cb.isChecked());
	settings.roundedCorners = cb.isChecked();
    }

    private void pickSubjectColor() {
	dismissDialogs();
	
	net.margaritov.preference.colorpicker.ColorPickerDialog picker =
		new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(), settings.subjectTextColor);
	picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {
	    @Override
	    public void onColorChanged(int color) {
		settings.subjectTextColor = color | 0xff000000;
		View separator = subjectColorRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.subjectTextColor);
	    }
	});
	colorDialog = picker;
	picker.show();
    }

    private void showSubjectSizeDialog() {
	openSizeDialog("TAG_DIALOG_subject_SIZE",
		       subjectSizeListener);
    }

    private void pickTitleColor() {
	dismissDialogs();

	net.margaritov.preference.colorpicker.ColorPickerDialog picker =
		new net.margaritov.preference.colorpicker.ColorPickerDialog(getActivity(),
	                                                            settings.titleTextColor);
	picker.setOnColorChangedListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener() {
	    @Override
	    public void onColorChanged(int color) {
		settings.titleTextColor = color | 0xff000000;
		View separator = titleColorRow.findViewById(Ids.lyt_preview);
		separator.setBackgroundColor(settings.titleTextColor);
	    }
	});
	colorDialog = picker;
	picker.show();
    }

    private void showTitleSizeDialog() {
	openSizeDialog("TAG_DIALOG_title_SIZE",
		       titleSizeListener);

    }

    /**
     * Passes opacity rather than transparency, so bgTransparency 0 opens the slider at 255.
     */
    private void showTransparencyDialog() {
	// alpha is 0-255
	// transparency is 0-255
	// transparency = 255 - alpha
	// alpha = 255 - transparency
	openTransparencyDialog(255 - settings.bgTransparency,
			       transparencyListener);
    }

    /**
     * The transaction is committed inside DialogFragment.show, which lint cannot see.
     */
    @SuppressLint("CommitTransaction")
    private void openButtonStyleDialog(ButtonStyleDialog.ButtonStyleCallback callback) {
	dismissDialogs();
	androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
	activeDialog = ButtonStyleDialog.newInstance(callback);
	try {
	    activeDialog.show(ft, "TAG_DIALOG_button_style");
	} catch (Exception e) {
	    Log.e(LOG_TAG, e.toString());
	}
    }

    private void openSizeDialog(String tag,
				SizeDialog.SizeCallback callback) {
	// The tag picks which size field this dialog edits and must match the strings in
	// reattachDialogs; the dialog is not given the current size.
	dismissDialogs();
	androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
	activeDialog = SizeDialog.newInstance(callback);
	try {
	    activeDialog.show(ft, tag);
	} catch (Exception e) {
	    Log.e(LOG_TAG, e.toString());
	}
    }

    private void openTransparencyDialog(int slider,
					TransparencyDialog.TransparencyCallback callback) {
	dismissDialogs();

	androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
	activeDialog = TransparencyDialog.newInstance(callback);
	try {
	    Bundle args = new Bundle();
	    // Arguments are set before show: the starting slider position, a maximum of 255 and the
	    // dialog title.
	    args.putInt("Slider", slider);
	    args.putInt("totalProgress", 255);
	    args.putString("title", getString(Strings.background_transparency));
	    activeDialog.setArguments(args);
	    activeDialog.show(ft, TRANSPARENCY_DIALOG_TAG);
	} catch (Exception e) {
	    Log.e(LOG_TAG, e.toString());
	}
    }

    /**
     * Converts the slider's opacity back into stored transparency and relabels the row in percent
     * with the same integer math as populateRows; slider 128 gives bgTransparency 127 and a label
     * of 12800 / 255 = 50.
     */
    private class TransparencyPickerListener
	    implements TransparencyDialog.TransparencyCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onSliderChanged(DialogFragment dialog, int slider) {
	    settings.bgTransparency = 255 - slider;
	    TextView tv = transparencyRow.findViewById(Ids.txt_preview);
	    // slider -> percent
	    slider *= 100;
	    slider /= 255;
	    tv.setText(String.format(getString(Strings.x_percent), slider));

	    // The listener closes the dialog itself and clears activeDialog so dismissDialogs does not
	    // touch it again.
	    dialog.dismiss();
	    activeDialog = null;
	}
    }

    /**
     * Stores the picked size, relabels the title size row with the same resource id that
     * populateRows used, then closes the dialog.
     */
    class TitleSizeListener
	    implements SizeDialog.SizeCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onValueSelected(DialogFragment dialog, int value) {
	    settings.titleTextSize = value;
	    TextView tv = titleSizeRow.findViewById(Ids.txt_preview);
	    tv.setText(PopupFormats.Labels.SizeFormat.format(value));

	    dialog.dismiss();
	    activeDialog = null;
	}
    }

    /**
     * Same flow as TitleSizeListener, writing the subject size and its row.
     */
    class SubjectSizeListener
	    implements SizeDialog.SizeCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onValueSelected(DialogFragment dialog, int value) {
	    settings.subjectTextSize = value;
	    TextView tv = subjectSizeRow.findViewById(Ids.txt_preview);
	    tv.setText(PopupFormats.Labels.SizeFormat.format(value));

	    dialog.dismiss();
	    activeDialog = null;
	}
    }

    /**
     * Same flow as TitleSizeListener, writing the message size and its row.
     */
    class MessageSizeListener
	    implements SizeDialog.SizeCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onValueSelected(DialogFragment dialog, int value) {
	    settings.messageTextSize = value;
	    TextView tv = messageSizeRow.findViewById(Ids.txt_preview);
	    tv.setText(PopupFormats.Labels.SizeFormat.format(value));

	    dialog.dismiss();
	    activeDialog = null;
	}
    }

    /**
     * Stores the picked row style and relabels its row through RowStyleFormat before closing the
     * dialog.
     */
    class ButtonRowStyleListener
	    implements ButtonRowStyleDialog.ButtonRowStyleCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onStyleSelected(DialogFragment dialog, int value) {
	    settings.buttonRowStyle = value;
	    TextView tv = buttonRowStyleRow.findViewById(Ids.txt_preview);
	    tv.setText(PopupFormats.Labels.RowStyleFormat.format(value));

	    dialog.dismiss();
	    activeDialog = null;
	}
    }

    /**
     * Stores the picked button style and relabels its row through ButtonStyleFormat; the row reads
     * Ids.txt_preview, its text label.
     */
    class ButtonStyleListener
	    implements ButtonStyleDialog.ButtonStyleCallback {
	@Override
	public void onCancel(DialogFragment dialog) {
	    dialog.dismiss();
	    activeDialog = null;
	}

	@Override
	public void onStyleSelected(DialogFragment dialog, int value) {
	    settings.buttonStyle = value;
	    // Only style value 2 triggers the long toast, shown before the label is updated.
	    if (value == 2) {
		UiUtils.showToast(getActivity(),
		     "Removing left command", Toast.LENGTH_LONG);
	    }
	    TextView tv = buttonStyleRow.findViewById(Ids.txt_preview);
	    tv.setText(PopupFormats.Labels.ButtonStyleFormat.format(value));

	    dialog.dismiss();
	    activeDialog = null;
	}
    }
}
