/*
 * Shows a reply screen for one stored notification event and sends what the user enters as the
 * reply. onCreate reads the event id from the intent and looks up its replyTo value through the
 * content resolver to set the title. The user can type text, dictate it through the speech
 * recognizer, or pick a canned response whose markup is stripped to plain text. Send starts a
 * background task and closes the screen at once, and the task later reports the outcome with a
 * toast. Closing, going back and starting other screens all play the same slide animation pair,
 * and onDestroy brings PopupActivity back.
 */
package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import core.common.util.UiUtils;
import core.mail.app.Drawables;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.mail.app.dialog.CannedResponseDialog;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class ReplyActivity extends AppCompatActivity
{
    private static final String TAG = ReplyActivity.class.getName();

    /**
     * Set true in onStart and false in onStop, so other code can tell whether this screen is
     * showing; being static, it is one flag for every instance of this class.
     */
    public static boolean visible = false;

    /**
     * Row id taken from the "notification_info_id" extra, or -1 when the extra is absent; it is
     * used both for the replyTo lookup and, as a decimal string, for the send.
     */
    private int notificationInfoId;
    private EditText messageInput;

    /**
     * The canned-response dialog currently open; both listener callbacks reset it to null after
     * dismissing it.
     */
    private DialogFragment cannedDialog;
    private final CannedDialogListener cannedListener = new CannedDialogListener();

    class CannedDialogListener implements CannedResponseDialog.Listener
    {
        @Override
        public void onCannedCancel(DialogFragment dialog)
        {
            dialog.dismiss();
            cannedDialog = null;
        }

        @Override
        public void onCannedResult(DialogFragment dialog, String result)
        {
            dialog.dismiss();
            cannedDialog = null;
            // The chosen response may contain markup, and text() keeps only its visible text, so
            // "<p>On my <b>way</b></p>" becomes "On my way"; setText replaces anything already
            // typed.
            final org.jsoup.nodes.Document doc = Jsoup.parse(result);
            messageInput.setText(doc.text());
        }
    }

    /**
     * The reply text comes in through the constructor, so the execute() varargs stay empty; sent
     * is written in the background and read later in onPostExecute on the main thread.
     */
    private class SendReplyTask extends AsyncTask<String, Void, Void>
    {
        final String replyText;
        boolean sent;

        SendReplyTask(String replyText)
        {
            this.replyText = replyText;
        }

        @Override
        protected Void doInBackground(String... voids)
        {
            // For id 42 the helper receives "42"; its boolean result decides which toast appears.
            sent = PebbleActions.sendReply(getApplicationContext(), null, Integer.toString(notificationInfoId), replyText);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // sendReply calls finish() right after starting this task, so the toast goes through
            // the application context and shows after the screen has closed.
            try
            {
                if (sent)
                {
                    UiUtils.showToast(getApplicationContext(), "Sent", 0);
                }
                else
                {
                    UiUtils.showToast(getApplicationContext(), "Send failed", 0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the replyTo column from the row whose _id matches. It returns "" when the cursor is
     * null or empty, or when the query throws. It can return null when that column is null, which
     * is why the caller checks with TextUtils.isEmpty.
     */
    private String queryReplyTo(Context context, int notificationInfoId)
    {
        String replyTo = "";

        final ContentResolver cr = context.getContentResolver();

        // try-with-resources closes the cursor on every path, including the early return below.
        try (Cursor cursor = cr.query(AliasStore.NOTIFICATION_INFO_URI, null, "_id=?", new String[] {Integer.toString(notificationInfoId)}, null))
        {
            if (cursor == null || cursor.getCount() == 0)
            {
                Log.w(TAG, "Notification event no longer exists");
                return "";
            }

            // Only the first row is read, since the _id match is expected to select a single
            // event.
            cursor.moveToFirst();

            replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return replyTo;
    }

    /**
     * Cancel path: unlike sendReply it sets no result, so the caller receives the default
     * RESULT_CANCELED.
     */
    private void dismiss()
    {
        finish();
    }

    /**
     * The task runs on after the activity finishes; empty text is not checked here and is sent as
     * is.
     */
    private void sendReply(String replyText)
    {
        final SendReplyTask task = new SendReplyTask(replyText);
        task.execute();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showCannedDialog()
    {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A new dialog is built on every tap, wired to the single listener held by this activity.
        cannedDialog = CannedResponseDialog.newInstance(cannedListener);

        try
        {
            final Bundle bundle = new Bundle();
            cannedDialog.setArguments(bundle);
            cannedDialog.show(fragmentTransaction, "canned_dialog_tag");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Every way this screen closes goes through here, including sendReply and dismiss, so the
     * slide pair always plays.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only a successful result with data for request code 34, the code the mic button
        // uses; the first entry of the recognizer's list replaces the typed text.
        if (requestCode == 34 && resultCode == Activity.RESULT_OK && null != data)
        {
            ArrayList<String> rawResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            messageInput.setText(rawResults.get(0));
        }
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling ends the activity; the animation is overridden afterwards, as
        // in finish.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window feature has to be requested before the content view is set, so this stays
        // ahead of setContentView.
        supportRequestWindowFeature(1);
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(Drawables.dark_bg);

        setContentView(Layouts.dialog_reply);

        final Intent intent = getIntent();
        // With -1 the lookup finds no row, so the title falls back to the generic recipient
        // string.
        notificationInfoId = intent.getIntExtra("notification_info_id", -1);
        final String replyTo = queryReplyTo(this, notificationInfoId);
        setTitle(TextUtils.isEmpty(replyTo) ? getString(Strings.recipient) : replyTo);

        messageInput = (EditText) findViewById(Ids.edt);
        messageInput.setTextColor(Color.WHITE);

        final ImageView imageView = (ImageView) findViewById(Ids.btn_send);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            // Called when the user touches the button
            public void onClick(View view)
            {
                sendReply(messageInput.getText().toString());
            }

        });

        final Button button = (Button) findViewById(Ids.btn_cancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            // Called when the user touches the button
            public void onClick(View view)
            {
                dismiss();
            }

        });

        final ImageView mic = (ImageView) findViewById(Ids.img_mic);
        mic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            // Called when the user touches the button
            public void onClick(View view)
            {
                try
                {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    );
                    // The request code must match the check in onActivityResult, or the dictated
                    // text is ignored.
                    startActivityForResult(intent, 34);
                }
                catch (ActivityNotFoundException e)
                {
                    // Reached when no app handles the speech action: the user is told, and a store
                    // listing is opened through the overridden startActivity; if that also fails,
                    // the error is only logged.
                    try
                    {
                        AppLog.warn(TAG, "warning abnormal device: voice search app not installed: launching installer");
                        UiUtils.showMessage(ReplyActivity.this, "error no voice search app", Toast.LENGTH_LONG);
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch"));
                        startActivity(intent);
                    }
                    catch (final Exception ignored)
                    {
                        AppLog.error(TAG, "Opening android market failed" + ignored.getMessage());
                    }
                }
            }
        });

        final Button cannedButton = (Button) findViewById(Ids.btn_canned);
        cannedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showCannedDialog();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Runs each time this screen is destroyed, whether the reply was sent or cancelled.
        UiUtils.resumeActivity(this, PopupActivity.class);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onStop so that visible tracks whether this screen is showing.
        visible = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        visible = false;
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        // Also gives the store-listing intent from the mic handler the slide animation;
        // startActivityForResult does not pass through here.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
