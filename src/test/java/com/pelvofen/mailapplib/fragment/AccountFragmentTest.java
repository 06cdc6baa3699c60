/*
 * Covers adding, editing and deleting mail accounts through the account type list, the editor and
 * the accounts list, with GET_ACCOUNTS granted before each test. editor() takes the next started
 * activity and checks that it is the editor with the expected type and server_type. chooseInDialog
 * picks an item from the latest dialog, idling the main looper around the click. addAccount seeds
 * an account with a description, one alias and one account entry. The first test also saves a new
 * account against a MailFixture server, runs MailAppService on the reload intent, and waits first
 * for the account entry and then for a notification after delivery.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.longPress;
import static com.pelvofen.mailapplib.Screens.tap;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.activity.AccountsActivity;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.service.MailAppService;

import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void grantAccounts() {
        // The permission is granted in the shadow application before any screen opens.
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private static ListView list(FragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    /** The editor the screen started, with the type and server type it was given. */
    private static Intent editor(Activity activity, int type, int serverType) {
        // getNextStartedActivity removes the intent from the queue, so each call checks a new
        // start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison, since every expected type
        // and server type is 0 or more.
        assertEquals(type, started.getIntExtra("type", -1));
        assertEquals(serverType, started.getIntExtra("server_type", -1));
        return started;
    }

    private static void chooseInDialog(int item) {
        // Idling first lets the dialog shown by the tap appear; idling after the click runs the
        // work the choice posts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void eachAccountTypeReachesTheEditorAndASavedAccountIsScanned() throws Exception {
        AccountTypeActivity activity = Robolectric.buildActivity(AccountTypeActivity.class).setup().get();
        ListView list = list(activity);
        // For these types the row sits at type + 1 and opens the editor directly with server type
        // 1; for example, type 4 is at row 5.
        for (int type : new int[]{2, 3, 4, 6, 8, 9}) {
            tap(list, type + 1);
            editor(activity, type, 1);
        }
        // Rows 1 and 6 ask for a choice first. Item 0 at row 1 gives type 0 with server type 3,
        // and item 1 at row 6 gives type 5 with server type 2.
        tap(list, 1);
        chooseInDialog(0);
        editor(activity, 0, 3);
        tap(list, 6);
        chooseInDialog(1);
        editor(activity, 5, 2);

        // Row 2 first starts an account picker for a result, and the picked name is passed to the
        // editor as email_address.
        tap(list, 2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        assertEquals("ann@gmail.com", editor(activity, 1, 1).getStringExtra("email_address"));
        // With activity checking on, starting an activity that cannot be resolved throws. This
        // checks that row 2 still reaches the editor with type 1 when the picker cannot be
        // started.
        shadowOf(context).checkActivities(true);
        tap(list, 2);
        editor(activity, 1, 1);
        // Turned back off so the starts that follow need no resolvable target.
        shadowOf(context).checkActivities(false);

        // Row 8 with item 0 gives type 7 and server type 1, and this editor is actually built,
        // filled in and saved.
        tap(list, 8);
        chooseInDialog(0);
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class, editor(activity, 7, 1)).setup().get();
        type(edit, Ids.edt_email, "me@localhost");
        type(edit, Ids.edt_server, "127.0.0.1");
        type(edit, Ids.edt_user, "me");
        type(edit, Ids.edt_password, "secret");
        MailFixture mail = new MailFixture(context);
        mail.start();
        ServiceController<MailAppService> service = null;
        try {
            edit.findViewById(Ids.btn_save).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Saving asks for an accounts reload. The test builds the service itself from that
            // intent, since Robolectric only records started services.
            Intent reload = shadowOf(context).getNextStartedService();
            assertEquals(AppConstants.ACTION_ACCOUNTS_CHANGED, reload.getAction());
            service = Robolectric.buildService(MailAppService.class, reload).create().startCommand(0, 1);
            // Waiting for the account entry before delivering means the message arrives after the
            // first scan has run.
            waitFor(() -> count(AliasStore.ACCOUNT_ENTRIES_URI) == 1);
            mail.deliver("Hello", "Hi");
            // A forced sync on the same service picks up the delivered message as one
            // notification.
            service.withIntent(new Intent(AppConstants.ACTION_FORCE_SYNC)).startCommand(0, 2);
            waitFor(() -> count(AliasStore.NOTIFICATION_INFO_URI) == 1);
        } finally {
            // a scan that ends after this test must not reach the service's shutdown in the next one
            if (service != null) {
                service.destroy();
            }
            mail.stop();
        }
    }

    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Each call adds a fresh account through a MailFixture that is never started. The alias and
     * account entry added here give the delete step something to clear in every table.
     */
    private int addAccount(String description) throws Exception {
        MailFixture fixture = new MailFixture(context);
        int id = fixture.addAccount();
        ContentValues values = new ContentValues();
        values.put("description", description);
        context.getContentResolver().update(AliasStore.ACCOUNTS_URI, values, "_id=?", new String[]{Integer.toString(id)});
        values.clear();
        values.put("account_id", id);
        values.put("alias", "Boss");
        context.getContentResolver().insert(AliasStore.ALIASES_URI, values);
        values.clear();
        values.put("_id", id);
        // The account entry uses the account's own id as its _id.
        values.put("last_uid", 3);
        context.getContentResolver().insert(AliasStore.ACCOUNT_ENTRIES_URI, values);
        return id;
    }

    @Test
    public void listEditsAndDeletesAccounts() throws Exception {
        addAccount("Work");
        addAccount("Home");
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = list(activity);
        // Two accounts make five rows. Home is shown at row 2, and row 1 is the account edited
        // below.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Home", ((TextView) com.pelvofen.mailapplib.Screens.row(list, 2).findViewById(Ids.txt)).getText().toString());

        tap(list, 1);
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The editor opens with the stored account's values: address me@localhost and SSL
        // unchecked.
        assertEquals("me@localhost", ((EditText) edit.findViewById(Ids.edt_email)).getText().toString());
        assertTrue(!((CheckBox) edit.findViewById(Ids.chk_ssl)).isChecked());
        type(edit, Ids.edt_description, "Office");
        edit.findViewById(Ids.btn_save).performClick();
        waitFor(() -> ((TextView) com.pelvofen.mailapplib.Screens.row(list, 1).findViewById(Ids.txt)).getText().toString().equals("Office"));

        longPress(list, 1);
        activity.getWindow().getDecorView().findViewById(Ids.menu_delete).performClick();
        // Deleting one account removes its row, its alias and its account entry, which leaves one
        // of each from the other account. It also asks the service to reload accounts.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(1, count(AliasStore.ACCOUNTS_URI));
        assertEquals(1, count(AliasStore.ALIASES_URI));
        assertEquals(1, count(AliasStore.ACCOUNT_ENTRIES_URI));
        assertEquals(AppConstants.ACTION_ACCOUNTS_CHANGED, shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void aSecondAccountNeedsThePaidEdition() throws Exception {
        // One account already exists, so adding another stops at an upgrade prompt instead of
        // opening the type screen.
        addAccount("Work");
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(Ids.menu_add);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is started until the prompt is answered.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApActivity.class.getName(), upgrade.getComponent().getClassName());

        ApActivity ap = Robolectric.buildActivity(ApActivity.class, upgrade).setup().get();
        ap.findViewById(Ids.btn_upgrade).performClick();
        // The upgrade button opens the store page of the paid package.
        assertEquals("market://details?id=" + AppConstants.PAID_PACKAGE_NAME,
                shadowOf(ap).getNextStartedActivity().getDataString());
    }
}
