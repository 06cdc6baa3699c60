/*
 * Builds the settings screen as a list of rows and keeps the row previews in step with the
 * settings content provider and the gas meter. Three cursor loaders feed onLoadFinished. One
 * counts the accounts that are not hidden. One reads the settings row with _id 1, and its result
 * fills the speech checkbox and the sound preview and then starts a third loader for that row's
 * vibration entry. Taps are routed by view id to the sound, vibration and gas screens, to a speech
 * toggle, or to a TTS screen. Opening the TTS screen and pruning extra settings rows each run on
 * their own background thread, and preference changes redraw the gas row.
 */
package com.pelnozo.voicemail.gas;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import core.mail.app.AccountPrefs;
import core.mail.app.PebbleActions;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;
import core.mail.app.gas.GasModel;

import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.fragment.BaseFragment;
import com.google.android.material.snackbar.Snackbar;
import com.pelnozo.voicemail.R;
import com.pelnozo.voicemail.activity.GasActivity;

public class SettingsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private View accountsRow;
    private Cursor soundCursor;
    private View soundRow;
    private View speechRow;
    private Cursor vibrateCursor;
    private View vibrationRow;
    /**
     * Loader ids come from class hash codes, the sound and vibration ids offset by one and two.
     * onCreateLoader and onLoadFinished tell the three loaders apart by these values.
     */
    private static final int ACCOUNTS_LOADER_ID = (BaseFragment.class).hashCode();
    private static final int SOUND_LOADER_ID = (com.pelnozo.voicemail.gas.SettingsFragment.class).hashCode() + 1;
    private static final int VIBRATE_LOADER_ID = (com.pelnozo.voicemail.gas.SettingsFragment.class).hashCode() + 2;
    SharedPreferences prefs;


    private GasModel gasMeter;
    private View gasRow;

    /**
     * Inflates with attachToRoot false, so group only supplies layout parameters and may be null,
     * as addGasRow passes. Setting the id to R.id.gas is what makes onListItemClick send taps on
     * this row to openGasActivity.
     */
    public static View createGasRow(Context context, ViewGroup group) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        View result = inflater.inflate(R.layout.row_gas, group, false);
        result.setId(R.id.gas);
        return result;
    }

    /**
     * Gas at zero or below returns 0 before dividing. Otherwise the share is rounded to a whole
     * percent: gas 45 with max 200 gives 0.225, then 22.5, which rounds to 23.
     */
    private int gasPercent(int max) {
        int amount = gasMeter.getGas();
        if (amount <= 0) return 0;
        double result = (double)amount / (double)max;
        return (int)Math.round(result * 100);
    }

    private void openGasActivity() {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(), GasActivity.class));
        startActivity(intent);
    }

    /**
     * Reads only the first row of soundCursor and forwards its columns under the keys the chooser
     * reads; opens nothing until a loaded cursor holds a row.
     */
    private void openSoundChooser() {
        if (soundCursor == null || !soundCursor.moveToFirst()) return;
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseSoundActivity.class));
        String id = soundCursor.getString(soundCursor.getColumnIndex("_id"));
        int typeInt = soundCursor.getInt(soundCursor.getColumnIndex("messageType"));
        // Only messageType 1 passes through as 1, and any other value becomes 0; a type of 2 is
        // sent as 0.
        int alert_type = typeInt == 1 ? 1 : 0;
        String name = soundCursor.getString(soundCursor.getColumnIndex("displayName"));
        int type = soundCursor.getInt(soundCursor.getColumnIndex("soundType"));
        String tts_after = soundCursor.getString(soundCursor.getColumnIndex("ttsAfter"));
        String tts_pre_sender = soundCursor.getString(soundCursor.getColumnIndex("ttsPreSender"));
        String tts_pre_subject = soundCursor.getString(soundCursor.getColumnIndex("ttsPreSubjecct"));
        int tts_read_subject = soundCursor.getInt(soundCursor.getColumnIndex("ttsReadSubject"));
        String vibrate_id = soundCursor.getString(soundCursor.getColumnIndex("vibrateId"));
        int vibrate_on_sound = soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound"));
        int tts_speed = soundCursor.getInt(soundCursor.getColumnIndex("ttsSpeed"));
        int tts_pauses = soundCursor.getInt(soundCursor.getColumnIndex("ttsPauses"));
        int tts_pitch = soundCursor.getInt(soundCursor.getColumnIndex("ttsPitch"));
        final Bundle b = new Bundle();
        b.putString("id", id);
        b.putInt("alert_type", alert_type);
        b.putString("name", name);
        b.putInt("type", type);
        b.putString("tts_after", tts_after);
        b.putString("tts_pre_sender", tts_pre_sender);
        b.putString("tts_pre_subject", tts_pre_subject);
        b.putInt("tts_read_subject", tts_read_subject);
        b.putString("vibrate_id", vibrate_id);
        b.putInt("vibrate_on_sound", vibrate_on_sound);
        b.putInt("tts_speed", tts_speed);
        b.putInt("tts_pauses", tts_pauses);
        b.putInt("tts_pitch", tts_pitch);
        intent.putExtras(b);
        try {
            // 0xffffffff is the int -1, and a negative request code means no result is delivered
            // back. If the chooser cannot be started, the user gets a short toast and the
            // exception is logged.
            startActivityForResult(intent, 0xffffffff);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Flips the checkbox first and then stores the new state as ttsOn through an update with no
     * selection. A checked box becomes unchecked and writes 0; an unchecked box writes 1.
     */
    private void toggleSpeech() {
        CompoundButton chk = (CompoundButton) speechRow.findViewById(R.id.chk);
        int checked = chk.isChecked() ? 0 : 1;
        chk.setChecked(checked == 1);
        ContentValues values = new ContentValues();
        values.put("ttsOn", checked);
        getActivity().getContentResolver().update(AliasStore.SETTINGS_URI, values, null, null);
    }

    /**
     * Storage permission is checked only when the stored sherlock_version is above 121. A missing
     * value reads as -1 and loads straight away. When permission is missing, this call only
     * requests it and does not go on to load.
     */
    private void checkStorageAndLoad() {
        int version = prefs.getInt("sherlock_version", -1);
        if (version > 121) {
            AccountPrefs ap = new AccountPrefs(getActivity().getApplicationContext());
            if (ap.hasPermission(AccountPrefs.REQUEST_STORAGE)) {
                loadOrCreateDefaults();
            } else {
                ap.requestPermission(getActivity(), AccountPrefs.REQUEST_STORAGE);
            }
        } else {
            loadOrCreateDefaults();
        }
    }

    private void openVibrationChooser() {
        // A sound cursor that has loaded but holds no rows gets a row created (arguments 0, 0),
        // and nothing opens on this tap. A null cursor falls through to the permission check
        // instead.
        if (soundCursor != null && soundCursor.getCount() == 0) {
            AliasStore.Rows.create(getActivity(), 0, 0);
            return;
        }
        AccountPrefs ap = new AccountPrefs(getActivity().getApplicationContext());
        if (ap.hasPermission(AccountPrefs.REQUEST_VIBRATE)) {
            // Before the sound loader delivers, there is no row to open.
            if (soundCursor == null || !soundCursor.moveToFirst()) return;
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
            final Bundle b = new Bundle();
            b.putString("id", soundCursor.getString(soundCursor.getColumnIndex("_id")));
            b.putString("vibrate_id", soundCursor.getString(soundCursor.getColumnIndex("vibrateId")));
            b.putInt("vibrate_on_sound", soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound")));
            // Unlike openSoundChooser, messageType is passed through here without mapping it to 0
            // or 1.
            b.putInt("alert_type", soundCursor.getInt(soundCursor.getColumnIndex("messageType")));
            intent.putExtras(b);
            startActivityForResult(intent, 0xffffffff);
        } else {
            ap.requestPermission(getActivity(), AccountPrefs.REQUEST_VIBRATE);
        }
    }

    /**
     * Taken from the settings row's vibrateId in onLoadFinished and used by onCreateLoader as the
     * vibration query argument, so it must be set before that loader is started or restarted.
     */
    private int selectedVibrateId;

    /**
     * Runs on the worker thread of loadOrCreateDefaults, which owns data and closes it afterwards.
     * Every column is copied into the bundle first, so closing the cursor does not affect the
     * extras. The keys are read by TtsActivity under these exact spellings, including
     * tts_pre_subjecct.
     */
    private void openTtsSettings(final Cursor data) {
        data.moveToFirst();

        final Bundle b = new Bundle();
        b.putString("id", data.getString(data.getColumnIndex("_id")));
        b.putInt("alert_type", data.getInt(data.getColumnIndex("messageType")));
        b.putString("tts_before", data.getString(data.getColumnIndex("ttsBefore")));
        b.putInt("tts_read_sender", data.getInt(data.getColumnIndex("ttsReadSender")));
        b.putString("tts_pre_sender", data.getString(data.getColumnIndex("ttsPreSender")));
        b.putInt("tts_read_subject", data.getInt(data.getColumnIndex("ttsReadSubject")));
        b.putString("tts_pre_subjecct", data.getString(data.getColumnIndex("ttsPreSubjecct")));
        b.putInt("tts_read_body", data.getInt(data.getColumnIndex("ttsReadBody")));
        b.putString("tts_pre_body", data.getString(data.getColumnIndex("ttsPreBody")));
        b.putInt("tts_body_n", data.getInt(data.getColumnIndex("ttsBodyN")));
        b.putString("tts_after", data.getString(data.getColumnIndex("ttsAfter")));
        b.putInt("tts_speed", data.getInt(data.getColumnIndex("ttsSpeed")));
        b.putInt("tts_pauses", data.getInt(data.getColumnIndex("ttsPauses")));
        b.putInt("tts_pitch", data.getInt(data.getColumnIndex("ttsPitch")));

        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(), TtsActivity.class));
        intent.putExtras(b);
        startActivityForResult(intent, 1);
    }

    /**
     * When the user has a purchase, the method returns before assigning gasMeter and gasRow, so no
     * gas row exists. Otherwise the row is added and drawn once right away.
     */
    private void addGasRow() {
        boolean isPurchased = new AccountPrefs(getActivity().getApplicationContext()).isPurchased();
        if (isPurchased) {
            Log.d(TAG, "Not adding gas concept because user has an IAP");
            return;
        }
        gasMeter = new GasModel(getActivity().getApplicationContext());
        gasRow = createGasRow(getActivity(), null);
        rowBuilder.addItem(gasRow, true);
        refreshGasProgress();
    }

    private void addSoundRow() {
        // Each add method gives its row a fixed id, which onListItemClick matches on. soundRow,
        // speechRow and vibrationRow are also kept so onLoadFinished can fill their previews.
        soundRow = PebbleActions.Rows.createRow(getActivity(), R.string.sound, "", R.string.hint_sound);
        soundRow.setId(R.id.sound);
        rowBuilder.addItem(soundRow, true);
    }

    private void addSpeechRow() {
        speechRow = PebbleActions.Rows.createCheckRow(getActivity(), R.string.speech, R.string.hint_speech);
        speechRow.setId(R.id.speech);
        rowBuilder.addItem(speechRow, true);
    }

    private void addSpeechOptionsRow() {
        View row = PebbleActions.Rows.createRow(getActivity(), R.string.speech_options, "", R.string.hint_speech_options);
        row.setId(R.id.speech_options);
        rowBuilder.addItem(row, true);
    }

    private void addVibrationRow() {
        vibrationRow = PebbleActions.Rows.createRow(getActivity(), R.string.vibration, "", R.string.hint_vibration);
        vibrationRow.setId(R.id.vibrate);
        rowBuilder.addItem(vibrationRow, true);
    }

    // Opens the TTS settings, creating the default rows first when there are fewer than two
    private void loadOrCreateDefaults() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor data = null;
                try {
                    data = AliasStore.Rows.query(getActivity().getApplicationContext());
                    // With at most one row, the cursor is closed before two rows are created (1, 0
                    // and 1, 1) and the store is queried again. For example, one row becomes
                    // three, and the TTS screen then opens on the first. If creating them fails,
                    // the error is printed and the second count decides. A count still at one or
                    // below returns without opening anything.
                    if (data == null || data.getCount() <= 1) {
                        if (data != null) data.close();
                        try {
                            AliasStore.Rows.create(getContext(), 1, 0);
                            AliasStore.Rows.create(getContext(), 1, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        data = AliasStore.Rows.query(getActivity().getApplicationContext());
                        if (data == null || data.getCount() <= 1) return;
                    }
                    openTtsSettings(data);
                } finally {
                    // Runs on every path, including the early return, so whichever cursor data
                    // holds last is closed once.
                    if (data != null) data.close();
                }
            }
        });
        t.start();
    }

    // Keeps only the first settings row and deletes the others
    private void removeExtraSettingsRows() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor data = null;
                try {
                    data = AliasStore.Rows.query(getActivity().getApplicationContext());
                    if (data != null && data.getCount() >= 2) {
                        // moveToFirst followed by moveToNext skips the first row, so every later
                        // row is deleted by _id. With three rows, the second and third are
                        // removed.
                        data.moveToFirst();
                        while (data.moveToNext()) {
                            String id = data.getString(data.getColumnIndex("_id"));
                            getActivity().getContentResolver().delete(AliasStore.SETTINGS_URI, "_id=?", new String[]{id});
                        }
                    }
                } finally {
                    if (data != null) data.close();
                }
            }
        });
        t.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pruning starts on each onStart on its own thread. loadOrCreateDefaults adds two rows
        // whenever at most one exists, so the count seen later depends on which of these runs
        // last.
        removeExtraSettingsRows();
    }

    @Override
    protected void addAccountsRow() {
        accountsRow = PebbleActions.Rows.createRow(getActivity(), R.string.email_accounts, "", R.string.hint_email_accounts);
        accountsRow.setId(R.id.email_accounts);
        rowBuilder.addItem(accountsRow, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatch uses the view's id, not the list position, so row order can change without
        // changing behaviour. Any id not matched here goes to the base class.
        long _id = v.getId();
        if (_id == R.id.sound) {
            openSoundChooser();
        } else if (_id == R.id.vibrate) {
            openVibrationChooser();
        } else if (_id == R.id.speech) {
            toggleSpeech();
        } else if (_id == R.id.gas) {
            openGasActivity();
        } else if (_id == R.id.speech_options) {
            checkStorageAndLoad();
        } else
            super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment has detached are ignored, because every branch
        // needs the activity or its rows.
        if (getActivity() == null) return;

        int id = loader.getId();
        if (id == ACCOUNTS_LOADER_ID) {
            if (accountsRow != null) {
                TextView txt_preview = (TextView) accountsRow.findViewById(R.id.txt_preview);
                if (txt_preview != null) {
                    txt_preview.setText(formatCount(data.getCount()));
                }
            }
        } else if (id == SOUND_LOADER_ID) {
            soundCursor = data;
            // An empty result creates a default row (1, 0) and returns without touching the rows,
            // so the previews stay as they were until a later load delivers a row.
            if (soundCursor == null || soundCursor.getCount() == 0) {
                AppLog.info(TAG, "Creating default sound in settings");
                AliasStore.Rows.create(getActivity(), 1, 0);
                return;
            }
            if (soundCursor != null && soundCursor.getCount() > 0) {
                soundCursor.moveToFirst();
                if (speechRow != null) {
                    CompoundButton chk = (CompoundButton) speechRow.findViewById(R.id.chk);
                    int speechOn = soundCursor.getInt(soundCursor.getColumnIndex("ttsOn"));
                    chk.setChecked(speechOn == 1);
                }

                if (soundRow != null) {
                    TextView tv = (TextView) soundRow.findViewById(R.id.txt_preview);
                    tv.setText(soundCursor.getString(soundCursor.getColumnIndex("displayName")));
                }

                if (vibrationRow != null) {
                    // The vibration query bakes selectedVibrateId into its selection when the
                    // loader is created. initLoader is used only for the first load; after that
                    // restartLoader is needed, because initLoader would reuse the loader holding
                    // the old id.
                    selectedVibrateId = soundCursor.getInt(soundCursor.getColumnIndex("vibrateId"));
                    LoaderManager mgr = getActivity().getSupportLoaderManager();
                    if (vibrateCursor == null) mgr.initLoader(VIBRATE_LOADER_ID, null, this);
                    else mgr.restartLoader(VIBRATE_LOADER_ID, null, this);
                }
            }
        } else if (id == VIBRATE_LOADER_ID) {
            vibrateCursor = data;
            if (vibrateCursor != null && vibrateCursor.getCount() > 0) {
                vibrateCursor.moveToFirst();
                TextView tv = (TextView) vibrationRow.findViewById(R.id.txt_preview);
                // Reading soundCursor here works because the vibration loader is only started from
                // the sound branch, after soundCursor holds a row. The vibration name is shown
                // only when vibrateOnSound is 1; any other value shows the none text.
                int vibrateOnSound = soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound"));
                if (vibrateOnSound == 1) {
                    tv.setText(vibrateCursor.getString(vibrateCursor.getColumnIndex("name")));
                } else {
                    tv.setText(R.string.none);
                }
            }
        }

    }

    @Override
    protected void buildPreferences() {
        // built makes the layout run once per fragment instance, so repeated calls do not add rows
        // twice. The order of calls below is the order in which rows appear, with each spacer and
        // header opening a section.
        if (built) return;
        built = true;

        addHeaderGroup();
        addGasRow();
        addDisplayGroup();
        addAccountsRow();
        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
        rowBuilder.add(PebbleActions.Rows.createHeader(getActivity(), R.string.speech_options));
        addSpeechRow();
        addSpeechOptionsRow();

        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
        rowBuilder.add(PebbleActions.Rows.createHeader(getActivity(), R.string.notifications));
        addSoundRow();
        addVibrationRow();

        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
        rowBuilder.add(PebbleActions.Rows.createHeader(getActivity(), R.string.delivery));
        addSyncGroup();
        addAlertsGroup();

        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
        rowBuilder.add(PebbleActions.Rows.createHeader(getActivity(), R.string.diagnostics));
        addAboutGroup();
        addFooterGroup();
        rowBuilder.add(PebbleActions.Rows.createSpacer(getActivity()));
    }

    class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // "doze_amount" and "gas" changes trigger a refresh, and only while the activity is
            // alive and not finishing.
            if (("doze_amount".equals(key) || "gas".equals(key)) && getActivity() != null && !getActivity().isFinishing()) {
                refreshGasProgress();
            }
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * held nowhere else could be collected and stop receiving changes.
     */
    PrefChangeListener prefListener = new PrefChangeListener();

    private void showLowGasSnackbar() {
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed or its action is tapped. A new
        // bar is shown on each refresh that finds the gas low.
        Snackbar sb = Snackbar.make(getView(), "Low Gas: Add gas to keep the app running", Snackbar.LENGTH_INDEFINITE);

        sb.setAction("Fill Up", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGasActivity();
            }
        });

        sb.show();
    }

    /**
     * Needs gasRow and gasMeter from addGasRow. With capacity 200 and gas 45, the bar reads 45 of
     * 200 and the text shows 23%.
     */
    private void refreshGasProgress() {
        ProgressBar progress = (ProgressBar) gasRow.findViewById(R.id.prb);
        progress.setMax(gasMeter.getCapacity());
        progress.setProgress(gasMeter.getGas());
        TextView txtPercent = (TextView) gasRow.findViewById(R.id.txt_percent);
        txtPercent.setText(gasPercent(gasMeter.getCapacity()) + "%");

        if (gasMeter.isLow()) {
            showLowGasSnackbar();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaders are started before super.onCreate, using the activity's loader manager, so their
        // results reach this fragment through the callbacks below.
        final LoaderManager mgr = getActivity().getSupportLoaderManager();
        mgr.initLoader(ACCOUNTS_LOADER_ID, null, this);
        mgr.initLoader(SOUND_LOADER_ID, null, this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // From here on, a change to doze_amount or gas redraws the gas row through prefListener.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == ACCOUNTS_LOADER_ID) {
            Uri uri = AliasStore.ACCOUNTS_URI;
            // Only _id is projected because the accounts branch uses nothing but the row count.
            // hidden=0 leaves hidden accounts out of that count.
            return new CursorLoader(getActivity(), uri,
                    new String[]{"_id"}, "hidden=0", null, null);
        } else if (id == SOUND_LOADER_ID) {
            // The screen always reads the settings row with _id 1; the other rows are what
            // removeExtraSettingsRows deletes.
            return new CursorLoader(getActivity(),
                    AliasStore.SETTINGS_URI,
                    null,
                    "_id=?",
                    new String[]{"1"},
                    null);
        } else if (id == VIBRATE_LOADER_ID) {
            return new CursorLoader(getActivity(),
                    AliasStore.VIBRATE_URI,
                    null,
                    "_id=?",
                    new String[]{Integer.toString(selectedVibrateId)},
                    null);
        }
        // An id matching none of the three loaders gets no loader.
        return null;
    }

    /**
     * Nothing is released here; soundCursor and vibrateCursor keep the last cursors delivered to
     * onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
