/*
 * Lists the legal document titles from the Arrays.legal string array below a spacer header, and
 * opens the chosen one as a bundled HTML asset in WebActivity. onActivityCreated builds the header
 * and adapter, LegalAdapter renders each title in a row_text row, and onListItemClick turns the
 * click position back into an index that picks the page. The up button closes the host activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import core.mail.app.Arrays;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.WebActivity;

public class LegalFragment extends ListFragment {
    private static final String TAG = LegalFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View ret = null;
        ret = inflater.inflate(Layouts.list, null);

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.legal);
        ListView listView = getListView();
        listView.setSelector(android.R.color.transparent);

        // The header is added before setListAdapter, which older platform versions require; the
        // false argument makes it unselectable. It shifts every click position by one.
        listView.addHeaderView(PebbleActions.Rows.createSpacer(getActivity()), null, false);

        Resources res = getResources();
        String[] strings = res.getStringArray(Arrays.legal);
        LegalAdapter adapter = new LegalAdapter(getActivity(), strings);
        setListAdapter(adapter);

        // Needed so that the home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishActivity();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds no items; the menu exists only for the home button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Passes the asset URL to WebActivity under the "url" extra.
     */
    private void openAssetPage(String assetName) {
        Bundle extras = new Bundle();
        extras.putString("url", assetName);
        UiUtils.startActivityWithExtras(getActivity(), WebActivity.class, extras);
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        // Subtracting the headers makes the offsets index the string array: with one spacer,
        // position 2 gives offset 1, the terms-of-service page. The array's order must match these
        // three offsets, and any further entries open nothing.
        int headerCount = list.getHeaderViewsCount();
        int offset = position - headerCount;
        if (offset == 0)
            openAssetPage("file:///android_asset/copyright.html");
        else if (offset == 1)
            openAssetPage("file:///android_asset/terms_of_service.html");
        else if (offset == 2)
            openAssetPage("file:///android_asset/privacy_policy.html");
    }

    /**
     * Shows each string array entry as the text of a row_text row.
     */
    private class LegalAdapter extends ArrayAdapter<String> {
        private final Context context;

        LegalAdapter(Context context, String[] entries) {
            // The base class never inflates resource 0 here, because getView is overridden.
            super(context, 0, entries);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String entry = getItem(position);
            String content = (String) entry;

            // A null convertView is inflated once; recycled views only get their text replaced.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(Layouts.row_text, null);
            }

            TextView text = (TextView) convertView.findViewById(Ids.txt);
            text.setText(content);

            return convertView;
        }
    }

}
