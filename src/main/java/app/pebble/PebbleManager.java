package app.pebble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.AppConstants;
import app.PebbleActions;
import app.data.AliasStore;
import app.log.AppLog;
import c.g.a.a.b_2;
import c.g.a.a.c.a_2;
import crypto.StringCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PebbleManager {

    private static final String TAG = "c.e.a.u0.a";

    /**
     * The singleton holds its Context for as long as the class stays loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private static PebbleManager instance = null;

    //
    // Member variables
    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayList<Transaction> transactions = new ArrayList<>();
    private boolean connected = false;

    //
    // private constructor for singleton
    private PebbleManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        b_2.e(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (connected) AppLog.verbose(TAG, "Pebble connected: Device in range");
            }
        });

        //Configure a BroadcastReceiver for how to handle a lack of connectivity
        b_2.f(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (connected) AppLog.verbose(TAG, "Pebble Disconnected: Device out of range");
            }
        });

        // On ack: the summary is followed by the body, then the transaction is dropped
        b_2.g(context, new b_2.b_3(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void a(Context context, int transactionId) {
                if (connected) AppLog.info(TAG,"Pebble ack for transaction "+transactionId);

                Transaction t=findTransaction(transactionId);
                if (t==null) {
                    if (connected) AppLog.error(TAG,"Pebble: no transaction");
                } else {
                    // Summary and body share one transaction id, so the first ack for an id counts
                    // as the summary and the second as the body. After the second ack the
                    // transaction is removed, and any further ack logs "no transaction".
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

        b_2.i(context, new b_2.e(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void a(Context context, int transactionId) {
                AppLog.info(TAG,"Pebble nack for transaction "+transactionId);

                startRetryThread();
                removeExhaustedTransactions();
            }
        });

        b_2.h(context, new b_2.d_2(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void a(Context context, int transactionId, a_2 data) {
                if (connected) Log.i(TAG, "Received data for transaction ID: " + transactionId);
                if (data!=null) {
                    if (connected) Log.i(TAG, "Received data: " + data.y());
                }

                // -49152 marks a missing notification id
                int notificationId=-49152;
                if (data!=null) {
                    try {
                        notificationId=Integer.parseInt(data.v((int)0));
                    } catch (Exception e) {
                        if (connected) AppLog.warning(TAG,"Pebble failed: No notificationId available");
                    }
                }
                long command = -1;
                if (data != null) {
                    command = data.s((int)9);
                }
                // A null payload leaves command at -1 and falls through to the unknown-command
                // branch. Each known command acts only when key 0 parsed as an int.
                if ((int)command==0) {
                    if (connected) Log.i(TAG, "Pebble: CMD_DELETE");
                    if (notificationId!=-49152) {
                        dismissNotification(notificationId);
                    }
                } else if ((int)command==1) {
                    if (connected) Log.i(TAG, "Pebble: CMD_REPLY1");
                    if (notificationId!=-49152) {
                        performAction1(notificationId);
                    }
                } else if ((int)command==2) {
                    if (connected) Log.i(TAG, "Pebble: CMD_REPLY2");
                    if (notificationId!=-49152) {
                        performAction2(notificationId);
                    }
                } else if ((int)command==3) {
                    if (connected) Log.i(TAG, "Pebble: CMD_OPEN");
                    if (notificationId!=-49152) {
                        openWatchApp(notificationId);
                    }
                } else {
                    if (connected) Log.i(TAG, "Pebble: UNKNOWN COMMAND");
                }
                // This runs for every received message, including unknown commands and messages
                // without a notification id.
                b_2.k(PebbleManager.this.context, transactionId);
            }
        });

        b_2.j(context, AppConstants.PEBBLE_APP_UUID);

        if (b_2.b(context)) {
            if (connected) AppLog.info(TAG,"Pebble logging supported");
        }


        b_2.d(context, new b_2.c_2(AppConstants.PEBBLE_APP_UUID) {
        });

        b_2.j(context, AppConstants.PEBBLE_APP_UUID);

    }

    /**
     * The first caller's Context is kept by the instance. Later Contexts are used only to read
     * preferences.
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
            // connected only gates logging. This class only ever sets it to true; it is never set
            // back to false here.
            test.connected = true;
        }

        return test;
    }

    private Transaction findTransaction(int transactionId) {
        Transaction result=null;
        // A copy is iterated, so concurrent adds or removals do not change the list while it is
        // being walked.
        ArrayList<Transaction> localTransactions = new ArrayList<>(transactions);
        for (Transaction t : localTransactions) {
            if (t.transactionId==transactionId) {
                result=t;
                break;
            }
        }
        return result;
    }

    private void addTransaction(Transaction o) {
        synchronized (this) {
            synchronized (this) {
                transactions.add(o);
            }
        }
    }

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
        // Resends every pending transaction, two seconds apart
        Runnable r=new Runnable() {
            @Override
            public void run() {
                // Each nack starts another thread that resends every transaction in this snapshot.
                // With three pending, one pass takes about six seconds. Transactions added after
                // the snapshot are not included in that pass.
                ArrayList<Transaction> localTransactions = new ArrayList<>(transactions);
                for (Transaction t : localTransactions) {
                    try {
                        // The two-second wait comes before each send. An interrupt is logged and
                        // the loop keeps going.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (t != null) {
                        try {
                            // summaryDelivered decides whether the retry resends the summary or
                            // the body, which keeps the ack order in step.
                            if (!t.summaryDelivered) {
                                b_2.l(context, AppConstants.PEBBLE_APP_UUID, t.summaryMessage, t.transactionId);
                            } else {
                                b_2.l(context, AppConstants.PEBBLE_APP_UUID, t.bodyMessage, t.transactionId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (t != null) {
                        // Each resend adds one, so a transaction reaches 8 after eight resends.
                        // After that, a later nack lets removeExhaustedTransactions drop it.
                        t.retryCount++;
                    } else {
                        AppLog.warning(TAG,"Warning: transaction is null");
                    }
                }
            }
        };
        try {
            new Thread(r).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (connected) AppLog.error(TAG,"Cannot start pebble retry thread 001 -- memory leak in pebble SDK?");
        } catch (Throwable th) {
            th.printStackTrace();
            if (connected) AppLog.error(TAG,"Cannot start pebble retry thread 002 -- memory leak in pebble SDK?");
        }
    }

    private void removeExhaustedTransactions() {
        synchronized (this) {
            ArrayList<Transaction> s = new ArrayList<>(transactions);
            ArrayList<Transaction> d=new ArrayList<>();
            for (Transaction t : s) {
                if (t.retryCount >= 8) {
                    d.add(t);
                    break;
                }
            }
            for (Transaction t : d) {
                synchronized (this) {
                    transactions.remove(t);
                }
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void fillNotificationMessages(int transactionId, a_2 summaryMessage, a_2 bodyMessage) {
        Cursor cursor = context.getContentResolver().query(AliasStore.CONTENT_URI,
                null,
                "_id=?",
                new String[]{Integer.toString(transactionId)},
                null);
        if (cursor != null) try {
            int ii;
            // If no row matches or the cursor is null, both messages stay empty. The transaction
            // is still queued and the empty summary is sent.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The transaction id doubles as the row _id queried above. Incoming data reads key
                // 0 as the notification id.
                summaryMessage.h(0,Integer.toString(transactionId));

                long t=System.currentTimeMillis();
                //epoch in seconds
                summaryMessage.d(1,(int)(t/1000));

                summaryMessage.h(2,cursor.getString(cursor.getColumnIndex("replyTo"))); //title

                String d=cursor.getString(cursor.getColumnIndex("data4"));
                try {
                    d = StringCrypto.decrypt(context, "YOUR_DECRYPTION_KEY", d);
                    ii = d.length();
                    // The subtitle is cut to at most 64 characters. For example, a 90-character
                    // string keeps its first 64.
                    if (ii > 64) ii = 64;
                    d=d.substring(0, ii);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                summaryMessage.h(3,d); //subtitle

                // The stored int is cast to byte, so values above 127 wrap. For example, 200 is
                // sent as -56.
                summaryMessage.f(5, (byte)prefs.getInt("accessory_pebble_vibration_pattern", 0));

                // getOffset returns milliseconds for the current instant, including daylight
                // saving. For example, UTC+5:30 gives 19800000 ms, which becomes 19800.
                summaryMessage.d( 7,
                        TimeZone.getDefault().getOffset(new Date().getTime())/1000);

                summaryMessage.h(8, Integer.toString(transactionId));

                String data3 = cursor.getString(cursor.getColumnIndex("data3"));
                try {
                    data3 = StringCrypto.decrypt(context, "YOUR_DECRYPTION_KEY", data3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null result, from the column or from decryption, becomes "", so the length
                // check below cannot fail on null.
                if (data3 == null) {
                    data3 = "";
                }

                bodyMessage.h(0, Integer.toString(transactionId));

                // The body is cut to at most 100 characters.
                if (data3.length() > 100) {
                    data3 = data3.substring(0, 100);
                }

                bodyMessage.h(4, data3); //notification body

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void fillWelcomeMessages(int transactionId, a_2 summaryMessage, a_2 bodyMessage) {
        summaryMessage.h(0,Integer.toString(transactionId));

        long t=System.currentTimeMillis();
        //epoch in seconds
        summaryMessage.d(1,(int)(t/1000));

        summaryMessage.h(2,"Welcome");

        summaryMessage.h(3,"Pebble app setup ok!");

        summaryMessage.f(5, (byte)prefs.getInt("accessory_pebble_vibration_pattern",0));

        summaryMessage.d(7,
                TimeZone.getDefault().getOffset(new Date().getTime())/1000);

        summaryMessage.h(8,Integer.toString(transactionId));

        final String data3="Hello. Welcome to the "+ AppConstants.APP_NAME+" Pebble app";

        bodyMessage.h((int)0,Integer.toString(transactionId));

        if (data3.length() > 100) {
            bodyMessage.h((int)4, data3.substring(0, 100));
        } else {
            bodyMessage.h((int)4, data3);
        }
    }

    public void sendNotification(int transactionId, boolean isWelcome) {
        if (!b_2.a(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            return;
        }

        b_2.m(context, AppConstants.PEBBLE_APP_UUID);
        sendPing();

        a_2 summaryMessage = new a_2();
        a_2 bodyMessage = new a_2();
        if (!isWelcome) {
            fillNotificationMessages(transactionId, summaryMessage, bodyMessage);
        } else {
            fillWelcomeMessages(transactionId, summaryMessage, bodyMessage);
        }

        Transaction t=new Transaction();
        t.summaryMessage =summaryMessage;
        t.bodyMessage=bodyMessage;
        t.transactionId=transactionId;
        t.retryCount=0;

        // The transaction is queued before the summary is sent, so an ack that arrives at once can
        // find it.
        addTransaction(t);

        try {
            b_2.l(context, AppConstants.PEBBLE_APP_UUID, summaryMessage, transactionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a ping message to the watch app.
     */
    private void sendPing() {
        // Unlike sendNotification, this check only logs; the ping is sent regardless.
        // sendDataMessage behaves the same way.
        if (!b_2.a(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }

        a_2 p = new a_2();
        // The ping uses a fixed id, 2147483646, and is never added to transactions. Its ack
        // therefore logs "no transaction", and it is never retried.
        final int pingTransactionId = 2147483646;
        p.f((int) 6, (byte) 1);
        b_2.l(context, AppConstants.PEBBLE_APP_UUID, p, pingTransactionId);
    }

    /**
     * The action runs on its own thread so the receive callback returns without waiting for it.
     */
    private void dismissNotification(final int notificationId) {
        Runnable r=new Runnable() {
            @Override
            public void run() {
                boolean dismissResult = PebbleActions.dismissNotification(context, Integer.toString(notificationId));
                PebbleActions.reportResult(context, dismissResult);
            }
        };

        new Thread(r).start();
    }

    /**
     * This runs on the calling thread, unlike dismiss and the reply actions.
     */
    private void openWatchApp(int id) {
        PebbleActions.openNotification(context, Integer.toString(id));
    }

    private void runAccessoryAction(final int notificationId, final String command) {
        Runnable r=new Runnable() {
            @Override
            public void run() {
                boolean result = PebbleActions.executeCommand(context,null,Integer.toString(notificationId), command);
                PebbleActions.reportResult(context,result);
            }
        };

        new Thread(r).start();
    }

    private void performAction1(int id) {
        // A missing preference passes "" as the command.
        runAccessoryAction(id, prefs.getString("accessory_action1_data",""));
    }

    private void performAction2(int id) {
        runAccessoryAction(id, prefs.getString("accessory_action2_data",""));
    }

    private void sendDataMessage(int transactionId, a_2 dataMessage) {
        if (!b_2.a(context)) {
            if (connected) Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }

        b_2.m(context, AppConstants.PEBBLE_APP_UUID);

        b_2.l(context, AppConstants.PEBBLE_APP_UUID, dataMessage, transactionId);
    }

    /**
     * This is one notification waiting for delivery. Both messages are kept so the retry thread
     * can resend whichever one is still unacknowledged.
     */
    class Transaction {
        a_2 summaryMessage;
        a_2 bodyMessage;
        int transactionId;
        int retryCount;
        boolean summaryDelivered;
    }
}
