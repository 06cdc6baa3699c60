/*
 * Base class for the app's activities: it hosts a fragment as the screen's content, turns the
 * action bar's home arrow into Back, and shows one-time hints. The hint state lives in the default
 * preferences, one boolean per hint title, so it lasts across launches and is shared by every
 * activity.
 */
package core.mail.app.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import core.mail.app.Ids;
import core.mail.app.Layouts;

/**
 * The app's activities: the action bar's home arrow goes the way Back goes, and hints show once each.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Uses the runtime class's name, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getName();

    /**
     * Shows the fragment as this screen's content, with the home arrow; a restored screen keeps
     * the fragment it had. The intent's extras become the fragment's arguments.
     */
    protected void hostFragment(Bundle savedInstanceState, Fragment fragment) {
        setContentView(Layouts.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On a restored screen the fragment manager re-creates the earlier fragment, so adding
        // this one again would put a second one in the container.
        if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            // commitNow attaches the fragment before this method returns, rather than at some
            // later point.
            getSupportFragmentManager().beginTransaction().add(Ids.fragment_container, fragment).commitNow();
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Hints show unless the preference "show_hints" turns them off.
     */
    public boolean shouldShowHints() {
        return preferences().getBoolean("show_hints", true);
    }

    /**
     * Shows the hint with this title once; a hint shown before stays hidden.
     */
    public void showHint(String title, String text) {
        // The flag is keyed by title, so two hints that share a title share one flag and only the
        // first of them shows.
        String key = "hint_shown_" + title;
        if (preferences().getBoolean(key, false)) {
            return;
        }
        // The flag is set before the dialog shows, so the hint counts as shown even if the dialog
        // is dismissed at once; showHint does not read shouldShowHints, so callers check that
        // themselves.
        preferences().edit().putBoolean(key, true).apply();
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the home arrow as handled, so no other handler acts on it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
