package com.pelvofen.mailapplib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import core.common.util.UiUtils;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.SettingsBackup;
import core.mail.app.Strings;

/**
 * Backs the settings up to the app's backup file, and restores them from it.
 */
public class TransferFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_transfer, container, false);
        root.findViewById(Ids.btn_backup).setOnClickListener(v -> done(SettingsBackup.backup(getActivity()), Strings.backed_up));
        root.findViewById(Ids.btn_restore).setOnClickListener(v -> done(SettingsBackup.restore(getActivity()), Strings.restored));
        return root;
    }

    private void done(boolean ok, int message) {
        UiUtils.showToast(getActivity(), getString(ok ? message : Strings.failed), Toast.LENGTH_SHORT);
    }
}
