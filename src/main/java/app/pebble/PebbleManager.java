/*
 * Bridges app notifications to a Pebble watch app through PebbleKit, as a process-wide singleton.
 * sendNotification builds a summary dictionary and a body dictionary, stores them as a Transaction
 * keyed by the transaction id, and sends the summary. The ack handler then sends the body under
 * the same id and drops the transaction on the second ack. A nack starts one background pass that
 * resends each pending transaction and raises its retry count, and transactions with eight or more
 * retries are removed. Data from the watch carries a notification id and a command that dismisses,
 * replies to or opens that notification.
 */
package app.pebble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import core.mail.app.AppConstants;
import core.mail.app.PebbleActions;
import core.mail.app.provider.AliasStore;
import core.mail.app.log.AppLog;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import common.util.crypto.StringCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PebbleManager {

    private static final String TAG = PebbleManager.class.getName();

    /**
     * Holds the instance built from the first context passed to getInstance, for the life of the
     * process; later calls reuse it.
     */
    @SuppressLint("StaticFieldLeak")
    private static PebbleManager instance = null;

    //
    // Member variables
    private final Context context;
    /**
     * Default shared preferences, read for the vibration pattern and the two reply texts.
     */
    private final SharedPreferences prefs;
    /**
     * Pending transactions in send order. Adds and removals lock on this instance, while
     * findTransaction and removeTransaction copy the list before scanning it.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * Only gates logging. getInstance sets it true, and it is never set false in this class.
     */
    private boolean connected = false;
    /**
     * Last retry thread started; startRetryThread checks it so that at most one pass runs at a
     * time.
     */
    private Thread retryThread;

    //
    // private constructor for singleton
    private PebbleManager(Context context) {
        // Registers the PebbleKit receivers on this context once, since only the singleton
        // constructor runs this code.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The connected and disconnected receivers only log, and only when connected is set.
        PebbleKit.registerPebbleConnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (connected) AppLog.v(TAG, "Pebble connected: Device in range");
            }
        });

        //Configure a BroadcastReceiver for how to handle a lack of connectivity
        PebbleKit.registerPebbleDisconnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (connected) AppLog.v(TAG, "Pebble Disconnected: Device out of range");
            }
        });

        // On ack: the summary is followed by the body, then the transaction is dropped
        PebbleKit.registerReceivedAckHandler(context, new PebbleKit.PebbleAckReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                if (connected) AppLog.info(TAG,"Pebble ack for transaction "+transactionId);

                // Acks are matched to transactions by id. A ping ack, sent under its fixed id,
                // finds none unless a notification used the same id.
                Transaction t=findTransaction(transactionId);
                if (t==null) {
                    if (connected) AppLog.error(TAG,"Pebble: no transaction");
                } else {
                    // The first ack for an id means the summary arrived, so the body goes out
                    // under the same id. For example, id 42 is acked twice: the first ack triggers
                    // the body and the second removes the transaction.
                    if (!t.summaryDelivered) {
                        if (connected) AppLog.info(TAG,"Pebble: Summary delivered");
                        t.summaryDelivered=true;
                        sendDataMessage(transactionId, t.bodyMessage);
                    } else {
                        if (connected) AppLog.info(TAG,"Pebble: body delivered");
                        removeTransaction(transactionId);
                    }
                }
            }
        });

        PebbleKit.registerReceivedNackHandler(context, new PebbleKit.PebbleNackReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveNack(Context context, int transactionId) {
                AppLog.info(TAG,"Pebble nack for transaction "+transactionId);

                startRetryThread();
                // Removal of transactions with eight or more retries happens only on a nack, so a
                // transaction stays queued until a nack arrives after its eighth resend.
                removeExhaustedTransactions();
            }
        });

        PebbleKit.registerReceivedDataHandler(context, new PebbleKit.PebbleDataReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                if (connected) Log.i(TAG, "Received data for transaction ID: " + transactionId);
                if (data!=null) {
                    if (connected) Log.i(TAG, "Received data: " + data.toJsonString());
                }

                // -49152 marks a missing notification id
                int notificationId=-49152;
                if (data!=null) {
                    try {
                        // Key 0 holds the notification id as text. A missing or non-numeric value
                        // leaves the marker in place, so no action runs.
                        notificationId=Integer.parseInt(data.getString(0));
                    } catch (Exception e) {
                        if (connected) AppLog.warn(TAG,"Pebble failed: No notificationId available");
                    }
                }
                // Key 9 holds the command, cast to int before comparing: 0 dismisses, 1 and 2 send
                // the configured replies, and 3 opens.
                long command = -1;
                if (data != null) {
                    command = data.getInteger(9);
                }
                if ((int)command==0) {
                    if (connected) Log.i(TAG, "Pebble: CMD_DELETE");
                    if (notificationId!=-49152) {
                        dismissNotification(notificationId);
                    }
                } else if ((int)command==1) {
                    if (connected) Log.i(TAG, "Pebble: CMD_REPLY1");
                    if (notificationId!=-49152) {
                        sendReply1(notificationId);
                    }
                } else if ((int)command==2) {
                    if (connected) Log.i(TAG, "Pebble: CMD_REPLY2");
                    if (notificationId!=-49152) {
                        sendReply2(notificationId);
                    }
                } else if ((int)command==3) {
                    if (connected) Log.i(TAG, "Pebble: CMD_OPEN");
                    if (notificationId!=-49152) {
                        openWatchApp(notificationId);
                    }
                } else {
                    if (connected) Log.i(TAG, "Pebble: UNKNOWN COMMAND");
                }
                // Acks the message whatever the command and whether or not an id was found.
                PebbleKit.sendAckToPebble(PebbleManager.this.context, transactionId);
            }
        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_APP_UUID);

        if (PebbleKit.isDataLoggingSupported(context)) {
            if (connected) AppLog.info(TAG,"Pebble logging supported");
        }


        PebbleKit.registerDataLogReceiver(context, new PebbleKit.PebbleDataLogReceiver(AppConstants.PEBBLE_APP_UUID) {
        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_APP_UUID);

    }

    /**
     * Creates the instance with this context on the first call. Any call may set connected to true
     * when show_accessory is on and current_accessory equals 3, but no call clears it.
     */
    public static synchronized PebbleManager getInstance(Context context) {
        PebbleManager test;
        if (instance != null) test = instance;
        else test = null;
        if (test == null) {
            instance = new PebbleManager(context);
            test = instance;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("show_accessory", false)
                && prefs.getInt("current_accessory", -1) == 3) {
            test.connected = true;
        }

        return test;
    }

    /**
     * Returns the first transaction with the id, or null. It scans a copy so the list can change
     * during the scan.
     */
    private Transaction findTransaction(int transactionId) {
        Transaction result=null;
        ArrayList<Transaction> localTransactions = new ArrayList<>(transactions);
        for (Transaction t : localTransactions) {
            if (t.transactionId==transactionId) {
                result=t;
                break;
            }
        }
        return result;
    }

    private void addTransaction(Transaction transaction) {
        synchronized (this) {
            synchronized (this) {
                transactions.add(transaction);
            }
        }
    }

    /**
     * Removes only the first match. An unknown id does nothing, and any exception is printed
     * rather than thrown.
     */
    private void removeTransaction(int transactionId) {
        try {
            Transaction result = null;
            ArrayList<Transaction> localTransactions = new ArrayList<>(transactions);
            for (Transaction t : localTransactions) {
                if (t.transactionId == transactionId) {
                    result = t;
                    break;
                }
            }
            if (result != null) {
                synchronized (this) {
                    transactions.remove(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRetryThread() {
        // Resends every pending transaction, two seconds apart; a nack during a pass starts none.
        if (retryThread != null && retryThread.isAlive()) return;
        Runnable r=new Runnable() {
            @Override
            public void run() {
                // A nack starts a thread that resends every transaction in this snapshot.
                // With three pending, one pass takes about six seconds. Transactions added after
                // the snapshot are not included in that pass.
                ArrayList<Transaction> localTransactions;
                synchronized (PebbleManager.this) {
                    localTransactions = new ArrayList<>(transactions);
                }
                for (Transaction t : localTransactions) {
                    try {
                        // The two-second sleep comes before each send, so even the first resend
                        // waits. An interrupt is printed and the send still happens.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (t != null) {
                        try {
                            // Resends whichever half is still unacknowledged, under the original
                            // id so the ack handler can match it.
                            if (!t.summaryDelivered) {
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, t.summaryMessage, t.transactionId);
                            } else {
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, t.bodyMessage, t.transactionId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (t != null) {
                        // retryCount rises once per pass even if the send threw. After eight
                        // passes, the next nack removes the transaction.
                        synchronized (PebbleManager.this) {
                            t.retryCount++;
                        }
                    } else {
                        AppLog.warn(TAG,"Warning: transaction is null");
                    }
                }
            }
        };
        try {
            retryThread = new Thread(r);
            retryThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (connected) AppLog.error(TAG,"Cannot start pebble retry thread 001 -- memory leak in pebble SDK?");
        } catch (Throwable th) {
            th.printStackTrace();
            if (connected) AppLog.error(TAG,"Cannot start pebble retry thread 002 -- memory leak in pebble SDK?");
        }
    }

    /**
     * Removes each transaction whose retryCount is 8 or more, so counts 3, 8 and 9 leave only the
     * first. The whole scan holds the instance lock.
     */
    private void removeExhaustedTransactions() {
        synchronized (this) {
            ArrayList<Transaction> snapshot = new ArrayList<>(transactions);
            ArrayList<Transaction> exhausted=new ArrayList<>();
            for (Transaction t : snapshot) {
                if (t.retryCount >= 8) {
                    exhausted.add(t);
                }
            }
            for (Transaction t : exhausted) {
                synchronized (this) {
                    transactions.remove(t);
                }
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void fillNotificationMessages(int transactionId, PebbleDictionary summaryMessage, PebbleDictionary bodyMessage) {
        // The transactionId doubles as the _id of the notification info row, and only the first
        // row is used. With no row or a null cursor, both dictionaries stay empty but are still
        // recorded and sent.
        Cursor cursor = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI,
                null,
                "_id=?",
                new String[]{Integer.toString(transactionId)},
                null);
        if (cursor != null) try {
            int length;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Summary keys: 0 and 8 carry the id as text, 1 epoch seconds, 2 title, 3
                // subtitle, 5 vibration pattern and 7 zone offset. The welcome summary uses the
                // same layout.
                summaryMessage.addString(0,Integer.toString(transactionId));

                long t=System.currentTimeMillis();
                //epoch in seconds
                summaryMessage.addInt32(1,(int)(t/1000));

                // The replyTo column is sent as the title.
                summaryMessage.addString(2,cursor.getString(cursor.getColumnIndex("replyTo"))); //title

                String subject=cursor.getString(cursor.getColumnIndex("data4"));
                try {
                    // Decrypted with a fixed key string and cut to 64 characters, so a
                    // 90-character subject becomes its first 64. A null result fails at length()
                    // and ends as the empty subtitle.
                    subject = StringCrypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", subject);
                    length = subject.length();
                    if (length > 64) length = 64;
                    subject=subject.substring(0, length);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable or missing subject is sent as an empty subtitle.
                    subject = "";
                }
                summaryMessage.addString(3,subject); //subtitle

                // The stored int is narrowed to a byte, and is 0 when the preference is unset.
                summaryMessage.addInt8(5, (byte)prefs.getInt("accessory_pebble_vibration_pattern", 0));

                // Offset in seconds, including daylight saving at the current instant: UTC+2 gives
                // 7,200,000 ms, which is sent as 7200.
                summaryMessage.addInt32( 7,
                        TimeZone.getDefault().getOffset(new Date().getTime())/1000);

                summaryMessage.addString(8, Integer.toString(transactionId));

                String body = cursor.getString(cursor.getColumnIndex("data3"));
                try {
                    // If decryption throws, body keeps the stored value; only a null becomes
                    // empty.
                    body = StringCrypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (body == null) {
                    body = "";
                }

                bodyMessage.addString(0, Integer.toString(transactionId));

                // The body is cut to 100 characters, so 250 become 100.
                if (body.length() > 100) {
                    body = body.substring(0, 100);
                }

                bodyMessage.addString(4, body); //notification body

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the same keys as a notification but with fixed texts, so the watch shows a setup
     * message without needing a database row.
     */
    private void fillWelcomeMessages(int transactionId, PebbleDictionary summaryMessage, PebbleDictionary bodyMessage) {
        summaryMessage.addString(0,Integer.toString(transactionId));

        long t=System.currentTimeMillis();
        //epoch in seconds
        summaryMessage.addInt32(1,(int)(t/1000));

        summaryMessage.addString(2,"Welcome");

        summaryMessage.addString(3,"Pebble app setup ok!");

        summaryMessage.addInt8(5, (byte)prefs.getInt("accessory_pebble_vibration_pattern",0));

        summaryMessage.addInt32(7,
                TimeZone.getDefault().getOffset(new Date().getTime())/1000);

        summaryMessage.addString(8,Integer.toString(transactionId));

        final String welcome="Hello. Welcome to the "+ AppConstants.APP_NAME+" Pebble app";

        bodyMessage.addString(0,Integer.toString(transactionId));

        if (welcome.length() > 100) {
            bodyMessage.addString(4, welcome.substring(0, 100));
        } else {
            bodyMessage.addString(4, welcome);
        }
    }

    public void sendNotification(int transactionId, boolean isWelcome) {
        // Returns before recording anything when app messages are unsupported, so no retry
        // follows.
        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            return;
        }

        // Launches the watch app and pings it before the summary is built and sent.
        PebbleKit.startAppOnPebble(context, AppConstants.PEBBLE_APP_UUID);
        sendPing();

        PebbleDictionary summaryMessage = new PebbleDictionary();
        PebbleDictionary bodyMessage = new PebbleDictionary();
        if (!isWelcome) {
            fillNotificationMessages(transactionId, summaryMessage, bodyMessage);
        } else {
            fillWelcomeMessages(transactionId, summaryMessage, bodyMessage);
        }

        // retryCount starts at 0 and summaryDelivered at false, so the first ack is read as the
        // summary's.
        Transaction t=new Transaction();
        t.summaryMessage =summaryMessage;
        t.bodyMessage=bodyMessage;
        t.transactionId=transactionId;
        t.retryCount=0;

        // Recorded before sending so that an ack arriving right away can be matched. A send that
        // throws still leaves the transaction queued for a later nack-driven resend.
        addTransaction(t);

        try {
            PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, summaryMessage, transactionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a ping message to the watch app.
     */
    private void sendPing() {
        // The support check only logs here; the ping is sent either way.
        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }

        PebbleDictionary ping = new PebbleDictionary();
        // Fixed id shared by every ping, kept apart from the transaction list.
        final int pingTransactionId = 2147483646;
        // Key 6 set to 1 marks the message as a ping.
        ping.addInt8(6, (byte) 1);
        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, ping, pingTransactionId);
    }

    /**
     * Runs the dismissal and its result report on a new thread, away from the data receiver that
     * called it.
     */
    private void dismissNotification(final int notificationId) {
        Runnable r=new Runnable() {
            @Override
            public void run() {
                boolean dismissResult = PebbleActions.dismiss(context, Integer.toString(notificationId));
                PebbleActions.reportResult(context, dismissResult);
            }
        };

        new Thread(r).start();
    }

    /**
     * Unlike the dismiss and reply actions, this runs on the caller's thread.
     */
    private void openWatchApp(int id) {
        PebbleActions.openNotification(context, Integer.toString(id));
    }

    /**
     * Sends the reply text on a new thread, with null as the second argument, then reports the
     * result.
     */
    private void runAccessoryAction(final int notificationId, final String command) {
        Runnable r=new Runnable() {
            @Override
            public void run() {
                boolean result = PebbleActions.sendReply(context,null,Integer.toString(notificationId), command);
                PebbleActions.reportResult(context,result);
            }
        };

        new Thread(r).start();
    }

    private void sendReply1(int id) {
        // Falls back to an empty reply text when the preference is unset.
        runAccessoryAction(id, prefs.getString("accessory_action1_data",""));
    }

    private void sendReply2(int id) {
        runAccessoryAction(id, prefs.getString("accessory_action2_data",""));
    }

    /**
     * Called from the ack handler to send the body under the same id, so the next ack removes the
     * transaction. The support check here only logs.
     */
    private void sendDataMessage(int transactionId, PebbleDictionary dataMessage) {
        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }

        PebbleKit.startAppOnPebble(context, AppConstants.PEBBLE_APP_UUID);

        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, dataMessage, transactionId);
    }

    /**
     * One outgoing notification: both dictionaries, its id, the resend count, and whether the
     * summary was acked.
     */
    class Transaction {
        PebbleDictionary summaryMessage;
        PebbleDictionary bodyMessage;
        int transactionId;
        int retryCount;
        boolean summaryDelivered;
    }
}
