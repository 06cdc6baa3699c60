/*
 * A screen with backup and restore buttons and a check row for automatic backup. Each button runs
 * SettingsBackup when clicked and shows its boolean result as a short toast: the given success
 * text, or Strings.failed. The auto-backup row takes its starting state from
 * SettingsBackup.isAutoBackupEnabled, but writes the "auto_backup" preference itself.
 */
package com.pelvofen.mailapplib.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import core.common.util.UiUtils;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.PebbleActions;
import core.mail.app.SettingsBackup;
import core.mail.app.Strings;

/**
 * Backs the settings up to the app's backup file, and restores them from it; a check row turns
 * the daily automatic backup ("auto_backup") on and off.
 */
public class TransferFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_transfer, container, false);
        root.findViewById(Ids.btn_backup).setOnClickListener(v -> done(SettingsBackup.backup(getActivity()), Strings.backed_up));
        root.findViewById(Ids.btn_restore).setOnClickListener(v -> done(SettingsBackup.restore(getActivity()), Strings.restored));
        // The row is built in code and appended after the layout's content, so the inflated root
        // has to be a ViewGroup.
        View autoRow = PebbleActions.Rows.createCheckRow(getActivity(), Strings.auto_backup, Strings.hint_auto_backup);
        CompoundButton check = autoRow.findViewById(Ids.chk);
        check.setChecked(SettingsBackup.isAutoBackupEnabled(getActivity()));
        // A click anywhere on the row toggles the box first and then saves its new state, so the
        // box and the preference stay matched.
        autoRow.setOnClickListener(v -> {
            check.toggle();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("auto_backup", check.isChecked()).apply();
        });
        ((ViewGroup) root).addView(autoRow);
        return root;
    }

    private void done(boolean ok, int message) {
        UiUtils.showToast(getActivity(), getString(ok ? message : Strings.failed), Toast.LENGTH_SHORT);
    }
}
