/*
 * Shows the account form and writes it to the accounts table of AliasStore. onCreate reads the
 * target row from the extras and, for an existing row, fills the form through load. save checks
 * the form, builds the row and inserts or updates it, then broadcasts to MailAppServiceStarter and
 * closes. type and serverType are shared state: the extras give them, load replaces them from the
 * row, and save writes them back.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import common.util.crypto.StringCrypto;
import core.common.util.UiUtils;
import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

/**
 * Adds an account of the extras' "type" and "server_type" (and "email_address" when given), or
 * edits the one of extra "account_id". The user name, address and password are stored
 * encrypted; the service is told to reload its accounts.
 */
public class AccountEditActivity extends BaseActivity {
    /**
     * The same key encrypts in save and decrypts in load, so stored fields read back only with
     * this key.
     */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    /**
     * -1 when adding an account; otherwise the _id of the row to load and update.
     */
    private int accountId;
    private int type;
    private int serverType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_account_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Strings.account);
        Intent intent = getIntent();
        accountId = intent.getIntExtra("account_id", -1);
        type = intent.getIntExtra("type", 7);
        serverType = intent.getIntExtra("server_type", 1);
        // Fields are filled only on first creation, so after recreation the views keep what the
        // user typed.
        if (savedInstanceState == null) {
            if (accountId != -1) {
                load();
            } else if (intent.hasExtra("email_address")) {
                text(Ids.edt_email).setText(intent.getStringExtra("email_address"));
                // The address seeds both fields, so the user name starts out equal to it and can
                // then be changed.
                text(Ids.edt_user).setText(intent.getStringExtra("email_address"));
            }
        }
        findViewById(Ids.btn_save).setOnClickListener(v -> save());
    }

    private EditText text(int id) {
        return findViewById(id);
    }

    /**
     * Reads the row whose _id is accountId. A missing row leaves the form empty, and any failure,
     * such as a decrypt error, is only logged.
     */
    private void load() {
        try (Cursor c = getContentResolver().query(AliasStore.ACCOUNTS_URI, null, "_id=?",
                new String[]{Integer.toString(accountId)}, null)) {
            if (c != null && c.moveToFirst()) {
                type = c.getInt(c.getColumnIndex("type"));
                serverType = c.getInt(c.getColumnIndex("serverType"));
                text(Ids.edt_description).setText(c.getString(c.getColumnIndex("description")));
                text(Ids.edt_server).setText(c.getString(c.getColumnIndex("server")));
                ((CheckBox) findViewById(Ids.chk_ssl)).setChecked(c.getInt(c.getColumnIndex("ssl")) == 1);
                text(Ids.edt_email).setText(StringCrypto.decrypt(this, KEY, c.getString(c.getColumnIndex("emailAddress"))));
                text(Ids.edt_user).setText(StringCrypto.decrypt(this, KEY, c.getString(c.getColumnIndex("userName"))));
                text(Ids.edt_password).setText(StringCrypto.decrypt(this, KEY, c.getString(c.getColumnIndex("password"))));
            }
        } catch (Exception e) {
            AppLog.error(getClass().getName(), "account unreadable: " + e);
        }
    }

    private void save() {
        String email = text(Ids.edt_email).getText().toString().trim();
        String server = text(Ids.edt_server).getText().toString().trim();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(server)) {
            UiUtils.showToast(this, getString(Strings.account_needed), Toast.LENGTH_SHORT);
            return;
        }
        boolean ssl = ((CheckBox) findViewById(Ids.chk_ssl)).isChecked();
        String description = text(Ids.edt_description).getText().toString().trim();
        ContentValues values = new ContentValues();
        // With no description typed, the address itself is stored as the description.
        values.put("description", TextUtils.isEmpty(description) ? email : description);
        values.put("type", type);
        values.put("serverType", serverType);
        values.put("server", server);
        values.put("ssl", ssl ? 1 : 0);
        // Replies go out through the same host, on the submission port.
        values.put("smtpServer", server);
        // For example, SSL checked gives port 465 and unchecked gives 587.
        values.put("smtpPort", ssl ? 465 : 587);
        // Encryption runs before any write, so a failure shows the error and leaves the stored row
        // untouched.
        try {
            values.put("emailAddress", StringCrypto.encrypt(this, KEY, email));
            values.put("userName", StringCrypto.encrypt(this, KEY, text(Ids.edt_user).getText().toString().trim()));
            values.put("password", StringCrypto.encrypt(this, KEY, text(Ids.edt_password).getText().toString()));
        } catch (Exception e) {
            UiUtils.showError(this);
            return;
        }
        if (accountId == -1) {
            getContentResolver().insert(AliasStore.ACCOUNTS_URI, values);
        } else {
            getContentResolver().update(AliasStore.ACCOUNTS_URI, values, "_id=?",
                    new String[]{Integer.toString(accountId)});
        }
        // setClass makes the broadcast explicit, so only MailAppServiceStarter receives the
        // accounts-changed action.
        sendBroadcast(new Intent(AppConstants.ACTION_ACCOUNTS_CHANGED).setClass(this, MailAppServiceStarter.class));
        UiUtils.showToast(this, getString(Strings.saved), Toast.LENGTH_SHORT);
        finish();
    }
}
