/*
 * Sends a reminder as a multipart SMS and reports each send to a server counter. Send checks the
 * SmsActivation preference and builds a broadcast action unique to the vehicle and number. It then
 * registers an app-private receiver that logs or toasts the radio result and unregisters itself,
 * with a 60-second fallback teardown. If a connection is present it sends and calls
 * UpdateVehicleCount. That method stores a pending entry in SmsSentLog before posting and clears
 * it on success, and flushPendingCountUpdates replays whatever entries remain. On the main thread
 * the post uses callbacks; elsewhere it blocks on a RequestFuture.
 */
package com.garnera.roni.motsystem.SMS;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.AppController;
import com.garnera.roni.motsystem.InternetCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SendSms {

    /**
     * Limits the blocking wait in UpdateVehicleCount; it matters only off the main thread.
     */
    private static final int COUNT_UPDATE_TIMEOUT_SECONDS = 20;

    // How long the sent-status receiver stays registered when no result
    // broadcast arrives.
    private static final long RECEIVER_TIMEOUT_MS = 60_000L;

    /**
     * True means the message was handed to SmsManager and the count update started, not that it
     * was delivered. It returns false when sending is disabled, there is no connection, or any
     * exception is thrown. A null ID becomes 0.
     */
    public boolean Send(String PhoneNumber, final String Message, Integer ID, final Context context) {
        final int vid = ID == null ? 0 : ID;
        // The phone number is appended below, so vehicle 42 and number "123" give the action
        // ending "SMS_SENT_42123".
        final String action = "com.garnera.roni.motsystem.SMS_SENT_" + vid;

        SharedPreferences SPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Repeats the caller's check so that other callers also honour the setting.
        if (!SPreferences.getBoolean("SmsActivation", true)) return false;

        try {
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            final Context appContext = context.getApplicationContext();

            Intent sentIntent = new Intent(action + PhoneNumber);
            // Makes the broadcast explicit to this app, so it reaches the receiver registered as
            // not exported below.
            sentIntent.setPackage(appContext.getPackageName());
            sentIntent.putExtra("VID", vid);
            // FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE from API 23 on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code is the vehicle id; the intent's action, which already includes the
            // number, also sets which PendingIntent is created or updated.
            PendingIntent sentPI = PendingIntent.getBroadcast(
                    appContext, vid, sentIntent, flags);

            // A one-slot array lets the anonymous receiver reach itself and lets both teardown
            // paths clear the same slot, so whichever runs second finds null and does nothing.
            final BroadcastReceiver[] holder = new BroadcastReceiver[1];
            holder[0] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Codes not listed fall through silently but still reach the unregister call.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // Falls back to the captured id when the extra is missing.
                            int resultVid = intent.getIntExtra("VID", vid);
                            Log.i("SMS", "Delivery confirmed for VID: " + resultVid);
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            showToast(ctx, "SMS generic failure");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            showToast(ctx, "SMS no service");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            showToast(ctx, "SMS null PDU");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            showToast(ctx, "SMS radio off");
                            break;
                    }
                    // Unregisters after the first result. Every part shares one PendingIntent, so
                    // results for later parts of a multipart message arrive after the receiver is
                    // gone.
                    unregister(appContext, holder);
                }
            };
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver on
            // versions that enforce the flag.
            ContextCompat.registerReceiver(appContext, holder[0],
                    new IntentFilter(action + PhoneNumber), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Tear the receiver down even if no broadcast ever arrives, so
            // we don't leak it for the lifetime of the process when the
            // carrier never delivers a result.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    unregister(appContext, holder);
                }
            }, RECEIVER_TIMEOUT_MS);

            // The receiver is already registered here, so on the offline path it lingers until the
            // 60-second teardown.
            if (new InternetCheck().Connected(context)) {
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(Message);
                // sendMultipartTextMessage takes one sent intent per part, so the same
                // PendingIntent is listed once for each part.
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                // A null service centre uses the default, and a null delivery list means no
                // delivery reports are asked for.
                smsManager.sendMultipartTextMessage(PhoneNumber, null, parts, sentIntents, null);
                Log.i("SMS", "Message send to " + PhoneNumber);
                // The count is reported as soon as the message is handed over, before any sent
                // result arrives.
                UpdateVehicleCount(appContext, vid);
                return true;
            } else {
                showToast(context, "Please check your internet connection!");
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("SMS", "SMS sending failed... " + ex);
            showToast(context, "SMS sending failed...");
            return false;
        }
    }

    /**
     * Safe to call twice: the slot is cleared before unregistering, and an unregister failure is
     * swallowed.
     */
    private static void unregister(Context appContext, BroadcastReceiver[] holder) {
        if (holder[0] != null) {
            BroadcastReceiver r = holder[0];
            holder[0] = null;
            try {
                appContext.unregisterReceiver(r);
            } catch (Exception ignored) {
                // Already unregistered.
            }
        }
    }

    /**
     * Toasts are shown on the main looper; from any other thread the toast is posted there instead
     * of run directly.
     */
    private static void showToast(Context context, final String message) {
        final Context appContext = context.getApplicationContext();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Replays every pending id through UpdateVehicleCount; keys that are not integers are skipped.
     */
    public static void flushPendingCountUpdates(Context context) {
        for (String key : SmsSentLog.pendingCountUpdates(context)) {
            try {
                int vid = Integer.parseInt(key);
                UpdateVehicleCount(context, vid);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Posts the id as "Vid" to the count endpoint. It returns at once on the main thread, and
     * elsewhere waits up to COUNT_UPDATE_TIMEOUT_SECONDS.
     */
    private static void UpdateVehicleCount(final Context context, final int id) {
        final Context appContext = context.getApplicationContext();

        // Persist first so the update can be retried later (via
        // flushPendingCountUpdates) if this request does not succeed. The
        // entry is dropped once a request succeeds.
        SmsSentLog.addPendingCountUpdate(appContext, id);

        // Volley's RequestFuture is only safe to block on from a background
        // thread - on the main thread the dispatcher cannot deliver the
        // response and we'd just time out after COUNT_UPDATE_TIMEOUT_SECONDS
        // for nothing.
        final RequestFuture<String> future =
                (Looper.myLooper() == Looper.getMainLooper())
                        ? null
                        : RequestFuture.newFuture();

        // When present, the future serves as both the success and the error listener, so the
        // result is read from future.get below.
        Response.Listener<String> listener = future != null
                ? future
                : new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("SMS", "SMS count updated for VID: " + id);
                SmsSentLog.removePendingCountUpdate(appContext, id);
            }
        };
        Response.ErrorListener errorListener = future != null
                ? future
                : new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The pending entry is kept, so a later flushPendingCountUpdates retries this id.
                Log.w("SMS", "SMS count update failed for VID: " + id, error);
            }
        };

        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://vehicleservice.example/PHP/UpdateVehicleSmsCount.php",
                listener,
                errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Vid", id + "");
                return params;
            }
        };

        // A 15000 ms timeout with 2 retries allows up to three attempts, and each retry's timeout
        // grows by the backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Links the future to the request so that cancelling the future also cancels the request.
        if (future != null) future.setRequest(postRequest);
        AppController.getInstance().addToRequestQueue(postRequest);

        if (future != null) {
            try {
                // A timeout, an interruption or a Volley error wrapped by the future all land in
                // the catch and leave the pending entry in place.
                future.get(COUNT_UPDATE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                Log.i("SMS", "SMS count updated for VID: " + id);
                SmsSentLog.removePendingCountUpdate(appContext, id);
            } catch (Exception ex) {
                Log.w("SMS", "SMS count update failed for VID: " + id + " " + ex);
            }
        }
    }
}
