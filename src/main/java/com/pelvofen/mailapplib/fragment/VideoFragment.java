/*
 * Lists video titles from the Arrays.videos string array below a spacer header, and opens the
 * matching video link through UiUtils.openUrl. onActivityCreated builds the header and adapter,
 * VideoAdapter renders each title in a row_text row, and onListItemClick converts the click
 * position into an offset that selects one of four fixed links. The up button closes the host
 * activity.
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

import java.util.Objects;

public class VideoFragment extends ListFragment {
    private static final String TAG = VideoFragment.class.getName();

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

        ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(Strings.videos);
        ListView listView = getListView();
        listView.setSelector(android.R.color.transparent);

        // The header goes in before setListAdapter, which older platform versions require; false
        // makes it unselectable. It shifts every click position by one.
        listView.addHeaderView(PebbleActions.Rows.createSpacer(getActivity()), null, false);

        Resources res = getResources();
        String[] strings = res.getStringArray(Arrays.videos);
        VideoAdapter adapter = new VideoAdapter(getActivity(), strings);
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
        Objects.requireNonNull(getActivity()).finish();
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        String url = null;

        int headerCount = list.getHeaderViewsCount();
        // Subtracting the header makes offsets index the string array: with one spacer, position 4
        // gives offset 3, the fourth link. The array order must match the link order below.
        int offset = position - headerCount;
        if (offset == 0)
            url = "http://www.youtube.com/watch?v=K15DAh618n4";
        else if (offset == 1)
            url = "http://www.youtube.com/watch?v=F9mn6fVdwhQ";
        else if (offset == 2)
            url = "http://www.youtube.com/watch?v=MoUx4AgGjM0";
        else if (offset == 3)
            url = "http://www.youtube.com/watch?v=yP6TkmdkHD0";
        // Offsets past 3 leave url null, so tapping such a row does nothing.
        if (url != null)
            UiUtils.openUrl(getActivity(), url);
    }

    /**
     * Shows each string array entry as the text of a row_text row.
     */
    private class VideoAdapter extends ArrayAdapter<String> {
        private final Context context;

        VideoAdapter(Context context, String[] entries) {
            // The base class never inflates resource 0 here, because getView is overridden.
            super(context, 0, entries);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String entry = getItem(position);
            String content = entry;

            // A null convertView is inflated once; recycled views only get their text replaced.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(Layouts.row_text, null);
            }

            TextView text = convertView.findViewById(Ids.txt);
            text.setText(content);

            return convertView;
        }
    }

}
