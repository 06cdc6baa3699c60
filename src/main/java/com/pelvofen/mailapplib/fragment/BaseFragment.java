/*
 * A base settings screen shown as a list. onActivityCreated calls the subclass's buildPreferences,
 * which adds rows into rowBuilder through the add*Group methods, and then sets rowBuilder as the
 * adapter. Clicks are routed by the view id each row was given, and open other activities, dialogs
 * or actions. The watch choice, the two watch reply texts and the snooze end time are kept in the
 * default SharedPreferences. watchRow, watchReplyRows and snoozeRow keep their rows so that
 * onStart and the edit paths can refresh the previews. They stay null if the subclass never adds
 * those groups, and onStart skips them.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.pebble.PebbleManager;

import com.pelvofen.mailapplib.activity.AccountsActivity;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.CannedRepliesActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;

import common.widget.list.merge.RowBuilder;
import core.common.util.UiUtils;
import core.mail.app.AppConstants;
import core.mail.app.Arrays;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.PebbleActions;
import core.mail.app.Plurals;
import core.mail.app.Strings;
import core.mail.app.accessory.AccessoryController;
import core.mail.app.data.PopupFormats;
import core.mail.app.util.SnoozeState;

/**
 * A settings list: subclasses add their rows to rowBuilder in buildPreferences(), and the rows of
 * the groups here open the screens they name.
 */
public abstract class BaseFragment extends ListFragment {
    protected static final String TAG = BaseFragment.class.getName();
    /**
     * 15 minutes × 60 seconds × 1000 ms = 900000 ms.
     */
    private static final long SNOOZE = 15 * 60 * 1000L;
    /**
     * These are the stored values of current_accessory, in the same order as the entries of
     * Arrays.watches. A dialog position is an index into this array.
     */
    private static final int[] ACCESSORIES = {-1, 0, 3};
    /** The Pebble's welcome goes as transaction 0, the id of no notification row. */
    private static final int WELCOME_ID = 0;
    private static final int REQUEST_WATCH_REPLY = 7;
    /** The texts that the Pebble's reply commands 1 and 2 send. */
    private static final String[] WATCH_REPLIES = {"accessory_action1_data", "accessory_action2_data"};

    protected final RowBuilder rowBuilder = new RowBuilder();
    protected boolean built;
    private View watchRow;
    /**
     * One row per WATCH_REPLIES entry, at the same index. The rows are filled in by
     * addAlertsGroup.
     */
    private final View[] watchReplyRows = new View[WATCH_REPLIES.length];
    private View snoozeRow;

    protected abstract void buildPreferences();

    protected abstract void addAccountsRow();

    /** "1 account", "2 accounts". */
    protected String formatCount(int count) {
        return getResources().getQuantityString(Plurals.num_accounts, count, count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows have to be added before the adapter is set. buildPreferences also fills in the row
        // fields that onStart reads.
        buildPreferences();
        setListAdapter(rowBuilder);
    }

    /** Shows the watch, its replies and the snooze state again, as a restore may have changed them. */
    @Override
    public void onStart() {
        super.onStart();
        if (watchRow != null) {
            showWatch();
            showWatchReplies();
        }
        if (snoozeRow != null) {
            ((CompoundButton) snoozeRow.findViewById(Ids.chk)).setChecked(SnoozeState.isSnoozed(getActivity()));
        }
    }

    /**
     * Gives the row the view id that onListItemClick dispatches on. The preview starts empty, and
     * the row is returned so the caller can keep it for later updates.
     */
    private View addRow(int id, int label, int hint) {
        View row = PebbleActions.Rows.createRow(getActivity(), label, "", hint);
        row.setId(id);
        rowBuilder.addItem(row, true);
        return row;
    }

    private void addGroupHeader(int title) {
        // The spacer goes before the title so that each group is set apart from the previous one.
        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
        rowBuilder.add(PebbleActions.Rows.createHeader(getActivity(), title));
    }

    protected void addHeaderGroup() {
        addGroupHeader(Strings.app_name);
    }

    protected void addDisplayGroup() {
        addRow(Ids.popup_style, Strings.popup_style, Strings.hint_popup_style);
        addRow(Ids.preset_replies, Strings.preset_replies, 0);
    }

    protected void addSyncGroup() {
        addRow(Ids.check_mail, Strings.check_mail, Strings.hint_check_mail);
        // The snooze row is a check row so its check box can show the snooze state. It is kept in
        // snoozeRow for onStart and toggleSnooze.
        snoozeRow = PebbleActions.Rows.createCheckRow(getActivity(), Strings.snooze, Strings.hint_snooze);
        snoozeRow.setId(Ids.snooze);
        rowBuilder.addItem(snoozeRow, true);
    }

    protected void addAlertsGroup() {
        addRow(Ids.battery_alerts, Strings.battery_alerts, 0);
        addRow(Ids.alert_order, Strings.reorder_alerts, 0);
        watchRow = addRow(Ids.watch, Strings.watch, 0);
        // Indices 0 and 1 match WATCH_REPLIES; editWatchReply and showWatchReplies rely on this.
        watchReplyRows[0] = addRow(Ids.watch_reply1, Strings.watch_reply1, 0);
        watchReplyRows[1] = addRow(Ids.watch_reply2, Strings.watch_reply2, 0);
    }

    protected void addAboutGroup() {
        addRow(Ids.transfer, Strings.transfer, Strings.hint_transfer);
        addRow(Ids.videos, Strings.videos, 0);
        addRow(Ids.legal, Strings.legal, 0);
    }

    protected void addFooterGroup() {
        rowBuilder.add(PebbleActions.Rows.createFooter(getActivity(), Strings.settings_footer));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private int watchIndex() {
        // -1 is both the default value and the first ACCESSORIES entry, so an unset preference
        // shows the first watch.
        int current = prefs().getInt("current_accessory", -1);
        for (int i = 0; i < ACCESSORIES.length; i++) {
            if (ACCESSORIES[i] == current) {
                return i;
            }
        }
        // A stored value that is not in ACCESSORIES shows as position 0 instead of failing. For
        // example, 3 maps to position 2, while 5 maps to 0.
        return 0;
    }

    private void showWatch() {
        ((TextView) watchRow.findViewById(Ids.txt_preview))
                .setText(getResources().getStringArray(Arrays.watches)[watchIndex()]);
    }

    private void chooseWatch() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Strings.watch)
                .setSingleChoiceItems(Arrays.watches, watchIndex(), (dialog, which) -> {
                    // The accessory value is stored, not the list position: choosing position 2
                    // saves 3.
                    prefs().edit().putInt("current_accessory", ACCESSORIES[which]).apply();
                    // Choosing the Pebble sends it a welcome notification at once, using the
                    // application context.
                    if (ACCESSORIES[which] == AccessoryController.PEBBLE) {
                        PebbleManager.getInstance(getActivity().getApplicationContext()).sendNotification(WELCOME_ID, true);
                    }
                    showWatch();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Shows each stored reply text as its row's preview, or an empty text when none is stored.
     */
    private void showWatchReplies() {
        for (int i = 0; i < WATCH_REPLIES.length; i++) {
            ((TextView) watchReplyRows[i].findViewById(Ids.txt_preview)).setText(prefs().getString(WATCH_REPLIES[i], ""));
        }
    }

    /** Edits that reply text of the watch, as preset replies are edited. */
    private void editWatchReply(int index) {
        // The preference key is sent as "id" and comes back in the result, which is how
        // onActivityResult knows which reply to store.
        Intent intent = new Intent(getActivity(), EditorActivity.class)
                .putExtra("text", prefs().getString(WATCH_REPLIES[index], "")).putExtra("id", WATCH_REPLIES[index]);
        startActivityForResult(intent, REQUEST_WATCH_REPLY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is saved; a cancelled edit leaves the stored text unchanged. The
        // returned id is used directly as the preference key.
        if (requestCode == REQUEST_WATCH_REPLY && resultCode == Activity.RESULT_OK) {
            prefs().edit().putString(data.getStringExtra("id"), data.getStringExtra("text")).apply();
            showWatchReplies();
        }
    }

    /** Snoozes alerts and scans for 15 minutes, or ends the snooze. */
    private void toggleSnooze() {
        // The new state is the opposite of the current one.
        boolean snoozed = !SnoozeState.isSnoozed(getActivity());
        // "snooze" holds an end time in milliseconds, and 0 ends the snooze. A tap at time t
        // stores t + 900000.
        prefs().edit().putLong("snooze", snoozed ? System.currentTimeMillis() + SNOOZE : 0).apply();
        ((CompoundButton) snoozeRow.findViewById(Ids.chk)).setChecked(snoozed);
    }

    /** The alert order of the active profile's mail alerts. */
    private void openAlertOrder() {
        Bundle extras = new Bundle();
        // The profile id is stored as an int but passed as a string, and defaults to 1.
        // message_type 0 selects mail alerts.
        extras.putString("profile_id", Integer.toString(prefs().getInt("active_profile_id", 1)));
        extras.putInt("message_type", 0);
        UiUtils.startActivityWithExtras(getActivity(), AlertOrderActivity.class, extras);
    }

    /** The popup editor on the first stored popup format. */
    private void openPopupStyle() {
        // Only _id is read, in ascending order, so the format with the lowest id is opened. If
        // there are no formats, nothing opens.
        try (Cursor c = getActivity().getContentResolver().query(PopupFormats.CONTENT_URI, new String[]{"_id"},
                null, null, "_id ASC")) {
            if (c != null && c.moveToFirst()) {
                Bundle extras = new Bundle();
                extras.putString(AppConstants.EXTRA_ID, c.getString(0));
                UiUtils.startActivityWithExtras(getActivity(), PopupEditorActivity.class, extras);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatches on the id that addRow or addSyncGroup set. Rows with any other id, such as
        // headers and the footer, do nothing.
        int row = v.getId();
        if (row == Ids.email_accounts) {
            UiUtils.startActivity(getActivity(), AccountsActivity.class);
        } else if (row == Ids.popup_style) {
            openPopupStyle();
        } else if (row == Ids.preset_replies) {
            UiUtils.startActivity(getActivity(), CannedRepliesActivity.class);
        } else if (row == Ids.battery_alerts) {
            UiUtils.startActivity(getActivity(), BatteryActivity.class);
        } else if (row == Ids.alert_order) {
            openAlertOrder();
        } else if (row == Ids.watch) {
            chooseWatch();
        } else if (row == Ids.watch_reply1) {
            editWatchReply(0);
        } else if (row == Ids.watch_reply2) {
            editWatchReply(1);
        } else if (row == Ids.check_mail) {
            PebbleActions.fetchMail(getActivity());
        } else if (row == Ids.snooze) {
            toggleSnooze();
        } else if (row == Ids.transfer) {
            UiUtils.startActivity(getActivity(), TransferActivity.class);
        } else if (row == Ids.videos) {
            UiUtils.startActivity(getActivity(), VideoActivity.class);
        } else if (row == Ids.legal) {
            UiUtils.startActivity(getActivity(), LegalActivity.class);
        }
    }
}
