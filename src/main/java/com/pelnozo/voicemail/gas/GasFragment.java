/*
 * Shows the user's gas balance with year and month progress, and lists stored aliases that can be
 * added, edited or cleared. onCreate builds the GasModel, the alias adapter and the alias loader,
 * and registers a preference listener. onCreateView inflates the layout, fills the gas views
 * through updateGasView and wires row taps to the alias dialog. The rewarded ad object is created
 * in onActivityCreated and its listener changes gas through GasModel. pendingAliasId is the state
 * shared between a row tap and the dialog's save or cancel callbacks.
 */
package com.pelnozo.voicemail.gas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.ApActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelnozo.voicemail.R;
import com.pelnozo.voicemail.dialog.AliasDialog;
import com.pelnozo.voicemail.dialog.AliasDialog.AliasDialogListener;
import com.pelnozo.voicemail.customviews.AliasRow;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;
import core.mail.app.gas.GasModel;

import java.util.Hashtable;

import com.ocpsoft.pretty.time.PrettyTime;

public class GasFragment extends Fragment {

  private static final String TAG = GasFragment.class.getName();
  /**
   * The same id starts the alias loader in onCreate and destroys it in onDestroy, so both calls
   * must use this field.
   */
  private static final int classId = GasFragment.class.hashCode();

  private GasModel gasModel;
  private View rootView;
  private ActionMode actionMode;
  private AliasCursorAdapter aliasAdapter;
  private RewardedVideoAd rewardedAd;
  private RewardAdListener rewardListener = new RewardAdListener();
  private PreferenceChangeListener preferenceListener = new PreferenceChangeListener();
  private AlertDialog deleteDialog = null;

  /**
   * A value of -1 means the next dialog save adds a new alias; any other value is the _id of the
   * row being edited.
   */
  private int pendingAliasId = -1;

  DialogFragment aliasDialog;
  
  // The listener to get notified when an alias is added or updated from the
  // AliasDialog
  final AliasDialogListener aliasDialogListener = new AliasDialogListener() {

    @Override
    public void onCancel(DialogFragment dialogFragment) {
      // A cancelled edit leaves no row id for the next add to overwrite.
      pendingAliasId = -1;
      dialogFragment.dismiss();
    }

    @Override
    public void onSave(DialogFragment dialogFragment, String aliasText,
        String phoneNumber) {
      // A save from the add menu finds -1 here, because every save and cancel after an edit resets
      // the field.
      if (pendingAliasId == -1) {
        AliasStore.AliasWriter.addAlias(getActivity().getApplicationContext(), aliasText,
            phoneNumber);
      } else {
        // Update alias
        AliasStore.AliasWriter.updateAlias(getActivity().getApplicationContext(),
            pendingAliasId, aliasText, phoneNumber);
        // Resetting after the update means a later add from the menu inserts a row instead of
        // overwriting this one.
        pendingAliasId = -1;
      }
      dialogFragment.dismiss();
    }
  };

  // Feeds the alias list; the provider notifies the cursor, so adds, edits and clears reload it.
  final LoaderManager.LoaderCallbacks<Cursor> aliasLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // With no projection, selection or sort order, the loader returns every column of every
      // alias row in provider order.
      return new CursorLoader(getActivity(), AliasStore.ALIASES_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // swapCursor leaves the old cursor open, because the loader closes the cursors it delivers.
      aliasAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // The adapter drops its cursor here, before the loader closes it.
      aliasAdapter.swapCursor(null);
    }
  };

  /**
   * Percent of target reached, rounded to the nearest whole number. For example, gas 30 against a
   * target of 120 gives 30 / 120.0 * 100 = 25.0, which returns 25, and gas 50 against 150 gives
   * 33.33, which returns 33.
   */
  private int computePercent(int target) {
    int currentGas = gasModel.getGas();
    // Zero or negative gas shows 0% and never a negative percentage.
    if (currentGas <= 0)
      return 0;
    else {
      return (int) Math.round(currentGas / (double) target * 100);
    }
  }

  private void showAddAliasDialog() {
    showAliasDialog("", "", aliasDialogListener);
  }

  private void finishActivity() {
    getActivity().finish();
  }

  /**
   * Registered on rewardedAd in onActivityCreated. Most callbacks only log or toast, Q0 adds gas
   * and u0 can top gas up to the doze amount.
   */
  private class RewardAdListener implements RewardedVideoAdListener {
    @Override
    public void C0() {
      // User closed reward video listener
      AppLog.v(TAG, "Reward Video Ad Closed");
    }

    @Override
    public void F0() {
      AppLog.v(TAG, "Started reward video but left application");
      Toast.makeText(getActivity(), "Left app during reward video", Toast.LENGTH_LONG)
          .show();

    }

    @Override
    public void G0() {
      AppLog.v(TAG, "Reward Video Opened");
    }

    @Override
    public void H() {
      AppLog.v(TAG, "Reward Video Started");
    }

    @Override
    public void K() {
      AppLog.v(TAG, "Reward video completed");
      Toast.makeText(getActivity(), "Reward video completed", Toast.LENGTH_LONG).show();

    }

    @Override
    public void P0() {
      AppLog.v(TAG, "Reward video ad loaded");
      // Has the reward video finished loading and if so show to user
      if (rewardedAd.w()) {
        rewardedAd.m();
      }
    }

    @Override
    public void Q0(RewardItem rewardItem) {
      // User was rewarded before closing reward video listener
      AppLog.v(TAG, "Reward video rewarded!");
      // Each call to Q0 adds a fixed 20 gas, whatever rewardItem holds.
      gasModel.addGas(20);
      Toast.makeText(getActivity(), "Adding Gas!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void u0(int errorCode) {
      AppLog.v(TAG, "Reward video failed to load");
      int dozeAmount = gasModel.getDozeAmount();
      // A top-up happens only for a doze amount of exactly 20 or 30. For example, doze 20 with gas
      // 5 sets gas to 20, doze 20 with gas 25 leaves gas at 25, and doze 25 always falls to the
      // final branch.
      if (dozeAmount == 20 && gasModel.getGas() < 20) {
        gasModel.setGas(20);
        Toast.makeText(getActivity(), "Reward video failed to load: Added gas",
            Toast.LENGTH_LONG).show();
      } else if (dozeAmount == 30 && gasModel.getGas() < 30) {
        gasModel.setGas(30);
        Toast.makeText(getActivity(), "Reward video failed to load: Added gas",
            Toast.LENGTH_LONG).show();
      } else {
        Log.d(TAG, "User has enough gas");
        Toast.makeText(getActivity(), "Reward video failed to load", Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /**
   * The confirm dialog opens only when the alias table has rows, so an empty list gives no prompt.
   */
  private void clearHistory() {
    int rows = getHistoryCount();
    if (rows > 0) {
      showDeleteDialog();
    }

  }

  private void toggleIncognito(MenuItem mi) {
    SharedPreferences preference = PreferenceManager
        .getDefaultSharedPreferences(getActivity());
    // The stored value is the inverse of the item's current check state, and the item takes it;
    // the key is spelled as it stands.
    boolean incogMode = mi.isChecked();
    incogMode = !incogMode;
    mi.setChecked(incogMode);
    preference.edit().putBoolean("icognito", incogMode).apply();
  }

  /**
   * Builds alias rows from the loader's cursor. Each row view is tagged with its _id, and its
   * checked state comes from checkedIds, which is keyed by that same id.
   */
  private class AliasCursorAdapter extends CursorAdapter {
    public final Hashtable<Integer, Integer> checkedIds = new Hashtable<Integer, Integer>();

    public AliasCursorAdapter(Context context) {
      super(context, null, 0);
      new PrettyTime();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      int colIndex = cursor.getColumnIndex("_id");
      final int id = cursor.getInt(colIndex);
      // Tagging the view with the row id ties a recycled view to the row it currently shows.
      view.setTag(Integer.valueOf(id));

      TextView textView = (TextView) view.findViewById(R.id.txt_alias);
      int columnIndex = cursor.getColumnIndex("alias");
      textView.setText(cursor.getString(columnIndex));

      textView = (TextView) view.findViewById(R.id.txt_phone_number);
      columnIndex = cursor.getColumnIndex("mobile_phone_number");
      textView.setText(cursor.getString(columnIndex));

      // The checked state is looked up by id on every bind, so a reused view never keeps the
      // previous row's state.
      boolean checked = checkedIds.containsKey(id);
      ((AliasRow) view).setChecked(checked);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The view is inflated without being attached to the list, and bindView fills it afterwards.
      View view = inflater.inflate(R.layout.row_alias_layout, parent, false);
      return view;
    }

  }

  /**
   * Runs a fresh query on the alias URI and returns its row count, or 0 when the resolver returns
   * no cursor.
   */
  private int getHistoryCount() {

    Uri targetUri = AliasStore.ALIASES_URI;
    ContentResolver resolver = getActivity().getContentResolver();

    Cursor cursor = null;
    try {
      cursor = resolver.query(targetUri, null, null, null, null);
      if (cursor == null)
        return 0;
      return cursor.getCount();
    } finally {
      // The finally block closes the cursor on both return paths.
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * The transaction is not committed here, because DialogFragment.show(FragmentTransaction,
   * String) commits it.
   */
  @SuppressLint("CommitTransaction")
  private void showAliasDialog(String aliasText, String phoneNumberString,
      AliasDialogListener listener) {
    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
    // Each call creates a new dialog holding the given listener. An empty alias and number mean an
    // add, and filled values come from a tapped row.
    aliasDialog = AliasDialog.newInstance(listener);
    Bundle args = new Bundle();
    // The dialog reads its initial text from these two argument keys.
    args.putString("alias", aliasText);
    args.putString("phone_number", phoneNumberString);
    aliasDialog.setArguments(args);
    // A failure to show is only logged, so the caller carries on with no dialog and pendingAliasId
    // may stay set.
    try {
      aliasDialog.show(fm, "tag_alias_dialog");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }

  }

  private void showDeleteDialog() {
    // The field holds the open dialog, and both buttons set it back to null when they dismiss.
    deleteDialog = new AlertDialog.Builder(getActivity()).create();
    deleteDialog.setTitle(R.string.delete_all_history);
    deleteDialog
        .setMessage(getString(R.string.dialog_data_rest_message));
    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A null selection deletes every alias row.
            int rows = getActivity().getApplicationContext().getContentResolver()
                .delete(AliasStore.ALIASES_URI, null, null);
            // A count of zero is only logged, and the dialog still closes as usual.
            if (rows == 0) {
              Log.w(TAG, "delete failed: list empty?");
            }
            try {
              dialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
            deleteDialog = null;
          }

        });
    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              dialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
            deleteDialog = null;
          }

        });
    deleteDialog.show();
  }

  @Override
  public void onResume() {
    // rewardedAd exists here because onActivityCreated runs before onResume.
    rewardedAd.y(getActivity());
    super.onResume();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Created once the activity exists. onResume, onPause, onDestroy and the watch button all use
    // this instance.
    rewardedAd = MobileAds.getRewardedVideoAdInstance(getActivity());
    rewardedAd.setRewardedVideoAdListener(rewardListener);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Gas");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // gasModel and aliasAdapter must exist before onCreateView, which reads both of them.
    gasModel = new GasModel(getActivity().getApplicationContext());
    aliasAdapter = new AliasCursorAdapter(getActivity());
    getActivity().getSupportLoaderManager().initLoader(classId, null, aliasLoader);
    setHasOptionsMenu(true);
    // From here on, any change to the doze_amount or gas keys redraws the gas views.
    PreferenceManager.getDefaultSharedPreferences(getActivity())
        .registerOnSharedPreferenceChangeListener(this.preferenceListener);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_alias, menu);
    // The incognito item shows the stored state.
    menu.findItem(R.id.menu_incognito).setChecked(PreferenceManager
        .getDefaultSharedPreferences(getActivity()).getBoolean("icognito", false));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");

    // rootView has to be assigned before updateGasView, because every view lookup there goes
    // through it.
    rootView = inflater.inflate(R.layout.fragment_gas, null);
    updateGasView();
    ListView list = (ListView) rootView.findViewById(android.R.id.list);
    list.setAdapter(aliasAdapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tapped row opens in the dialog, and Save updates that row.
        Cursor cursor = (Cursor) aliasAdapter.getItem(position);
        // For a CursorAdapter the id argument is the row's _id column, and it is narrowed to int
        // to match the writer's update call.
        pendingAliasId = (int) id;
        showAliasDialog(cursor.getString(cursor.getColumnIndex("alias")),
            cursor.getString(cursor.getColumnIndex("mobile_phone_number")), aliasDialogListener);
      }
    });
    return rootView;
  }

  @Override
  public void onDestroy() {
    // The same classId used in onCreate tears the alias loader down.
    getActivity().getSupportLoaderManager().destroyLoader(classId);
    rewardedAd.z(getActivity());
    super.onDestroy();
  }

  class PreferenceChangeListener implements
      SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key) {
      // A doze amount or gas change redraws; the activity check avoids touching views while it is
      // gone or closing.
      if (key.equals("doze_amount") || key.equals("gas")) {
        if (getActivity() != null && !getActivity().isFinishing()) {
          updateGasView();
        }
      }
    }

  }

  /**
   * Redraws balance, progress, percentages and plan label from GasModel, and rebinds both buttons
   * each time. Year and month bars share the current gas as progress but use different maxima and
   * targets.
   */
  private void updateGasView() {
    TextView textView = null;
    String gasText = "" + gasModel.getGas();
    textView = (TextView) rootView.findViewById(R.id.txt_gas);
    textView.setText(gasText);

    ProgressBar progressBar = (ProgressBar) rootView
        .findViewById(R.id.prb_year);
    // The year bar's maximum is the doze amount for 52 weeks. For example, a doze of 20 gives a
    // maximum of 1040, so gas 260 fills a quarter of it.
    progressBar.setMax(gasModel.getDozeAmount() * 52);
    progressBar.setProgress(gasModel.getGas());

    textView = (TextView) rootView.findViewById(R.id.txt_year);
    textView.setText(computePercent(gasModel.getYearTarget()) + "%");

    progressBar = (ProgressBar) rootView.findViewById(R.id.prb_month);
    // The month bar uses four weeks, so a doze of 20 gives a maximum of 80.
    progressBar.setMax(gasModel.getDozeAmount() * 4);
    progressBar.setProgress(gasModel.getGas());

    textView = (TextView) rootView.findViewById(R.id.txt_month);
    textView.setText(computePercent(gasModel.getMonthTarget()) + "%");

    final View watchBtn = rootView.findViewById(R.id.btn_watch);
    watchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only starts a load. When loading finishes, the listener's P0 shows the ad if
        // rewardedAd.w() returns true, and u0 handles a failed load.
        rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000",
            new AdRequest.Builder().d());
      }
    });

    final View purchaseBtn = rootView.findViewById(R.id.btn_purchase);
    purchaseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ApActivity.class);
        startActivity(intent);
      }
    });

    int count = AliasStore.AccountCounter.count(getActivity()
        .getApplicationContext());
    TextView txt_tariff = (TextView) rootView.findViewById(R.id.txt_tariff);
    // Zero or one account both show "Single Account".
    if (count <= 1) {
      txt_tariff.setText("Single Account");
    } else {
      txt_tariff.setText("Multiple Account");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    // Home and clear consume the event and return true. The incognito and add items break out and
    // still reach the superclass.
    case android.R.id.home:
      finishActivity();
      return true;

    case R.id.menu_clear:
      clearHistory();
      return true;

    case R.id.menu_incognito:
      toggleIncognito(item);
      break;

    case R.id.menu_add:
      showAddAliasDialog();
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setUserVisibleHint(boolean isCurrent) {
    super.setUserVisibleHint(isCurrent);

    // When the fragment stops being the current page, any open action mode is closed and cleared.
    if (!isCurrent) {
      if (actionMode != null) {
        actionMode.finish();
        actionMode = null;
      }
      Log.i(TAG, "settings fragment not visible");
    }

  }

  @Override
  public void onPause() {
    rewardedAd.B(getActivity());
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
  }

}
