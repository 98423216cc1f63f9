/*
 * Runs a daily SMS reminder check for cars whose MOT is due. An AlarmManager broadcast reaches
 * onReceive, which takes a partial wake lock and checks connectivity and the local hour. If both
 * pass, it posts the user's id and reminder interval to the endpoint through Volley. The JSON
 * reply is parsed into seven parallel lists, and each car not yet texted is sent an SMS on the
 * main thread, a few seconds apart, with each successful send recorded in SmsSentLog. Every path
 * ends by releasing the wake lock, and each broadcast re-arms the alarm one day ahead.
 */
package com.garnera.roni.motsystem.SMS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.AppController;
import com.garnera.roni.motsystem.InternetCheck;
import com.garnera.roni.motsystem.Session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsCheck extends BroadcastReceiver {

    /**
     * Day length used to re-arm the alarm; the first run waits FIRST_DELAY_MS (two minutes)
     * instead, and queued sends are spaced by SMS_STAGGER_MS (four seconds).
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final long FIRST_DELAY_MS = 2L * 60L * 1000L;
    private static final long SMS_STAGGER_MS = 4L * 1000L;

    /**
     * Class Instance Variables
     */
    Context context;
    /**
     * Set on each call to CarData; supplies the user id for the request and the company name put
     * into each message.
     */
    private SessionManager session;
    private SharedPreferences SPreferences;

    // endpoint returning the cars due an SMS reminder
    String URL = "https://sms-api.example/PHP/SmsData.php";


    // JSON keys of the SMS data response
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "Name";
    private static final String TAG_PHONE = "Phone";
    private static final String TAG_RegNo = "RegNo";
    private static final String TAG_MotDate = "MOTDate";
    private static final String TAG_SMSCount = "SMSCount";
    private static final String TAG_SMSLang = "SMSLang";
    private static final String TAG_ERROR = "error";


    /**
     * Seven parallel lists filled by JsonConverter: index i in every list describes the same car,
     * so they must always be added to and cleared together.
     */
    private List<Integer> IDList = new ArrayList<Integer>();
    private List<String> NameList = new ArrayList<String>();
    private List<String> PhoneList = new ArrayList<String>();
    private List<String> RegNoList = new ArrayList<String>();
    private List<String> MotDateList = new ArrayList<String>();
    private List<Integer> SMSCountList = new ArrayList<Integer>();
    private List<Integer> SMSLangList = new ArrayList<Integer>();


    public void CarData(final Context _context) {

        context = _context;
        session = new SessionManager(_context);
        SPreferences = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());

        // Creating volley request obj
        StringRequest MotRequest = new StringRequest(Request.Method.POST,
                URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Parsing, sending and the final wake lock release all happen inside
                // JsonConverter, so the success path does not release here.
                JsonConverter(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request sends nothing, so the wake lock is dropped at once instead of
                // waiting for its 15 minute timeout.
                releaseWakeLock();
            }
        }) {
             @Override
             protected Map<String, String> getParams() throws AuthFailureError {
                 Map<String, String> params = new HashMap<String, String>();
                 // GetID returns 0 when no user id has been stored.
                 params.put(TAG_ID,""+session.GetID());
                 // The interval is read from the default preferences under SmsInterval, not from
                 // SessionManager, and falls back to 14 when unset.
                 params.put("Interval",SPreferences.getString("SmsInterval","14"));
                 return params;
             }

         };

        AppController.getInstance().addToRequestQueue(MotRequest);
    }

    private void JsonConverter(String response) {

        try {
            // Clearing first stops rows from a previous run on this receiver instance from being
            // sent again.
            ClearList();
            JSONObject jObj = new JSONObject(response);
            // When error is true the lists stay empty, nothing is queued, and only the release
            // below is scheduled.
            boolean error = jObj.getBoolean(TAG_ERROR);

            if (!error) {
                JSONArray jsonArray = jObj.getJSONArray("Data");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // getInt and getString throw on a missing key, so one malformed row jumps to
                    // the catch before any send is posted, and the whole batch is skipped.
                    IDList.add(obj.getInt(TAG_ID));
                    NameList.add(obj.getString(TAG_NAME));
                    PhoneList.add(obj.getString(TAG_PHONE));
                    RegNoList.add(obj.getString(TAG_RegNo));
                    MotDateList.add(obj.getString(TAG_MotDate));
                    SMSCountList.add(obj.getInt(TAG_SMSCount));
                    SMSLangList.add(obj.getInt(TAG_SMSLang));
                }
            }

            // Space the reminders out so a backlog is sent at a throttled rate
            // rather than all at once.
            Handler handler = new Handler(Looper.getMainLooper());
            int queued = 0;
            for (int i = 0; i < IDList.size(); i++) {
                // Only cars with no SMS sent yet, skipping those already texted for this MOT date.
                if (SMSCountList.get(i) != 0) continue;
                if (SmsSentLog.wasSent(context, IDList.get(i), MotDateList.get(i))) continue;

                final int position = i;
                // queued is incremented before it is used as the delay multiplier, so the first
                // send fires after 4 s rather than at once; for three cars the sends run at 4, 8
                // and 12 s.
                queued++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the lists by index when it runs; they keep their
                        // contents until the next JsonConverter call clears them.
                        String smsMessage = new SMSBody().Message(context, SMSLangList.get(position),
                                RegNoList.get(position), MotDateList.get(position),
                                session.GetCompanyName());

                        boolean sent = new SendSms().Send(PhoneList.get(position), smsMessage,
                                IDList.get(position), context);

                        // Record only after a successful send so a failed one is retried on the next run.
                        if (sent) {
                            SmsSentLog.markSent(context, IDList.get(position), MotDateList.get(position));
                        }
                    }
                }, queued * SMS_STAGGER_MS);
            }

            // Release the wake lock only after the last staggered send has fired.
            long holdMs = Math.max(1, queued) * SMS_STAGGER_MS + 15000L;
            // With three sends, holdMs is 3 × 4000 + 15000 = 27000 ms, 15 s after the last send;
            // with none, max(1, 0) gives 19000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseWakeLock();
                }
            }, holdMs);

        } catch (JSONException e) {
            e.printStackTrace();
            releaseWakeLock();
        }
    }

    /**
     * All seven lists must be cleared together to keep their indices aligned.
     */
    private void ClearList() {
        IDList.clear();
        NameList.clear();
        PhoneList.clear();
        RegNoList.clear();
        MotDateList.clear();
        SMSCountList.clear();
        SMSLangList.clear();
    }

    /**
     * Held only between onReceive and releaseWakeLock; stays null when PowerManager is
     * unavailable.
     */
    private PowerManager.WakeLock wakeLock;

    private void releaseWakeLock() {
        // isHeld is false once the acquire timeout has already released the lock, so that case is
        // skipped; release errors are swallowed.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        // Nulling makes any later call a no-op, so the error, JSON and timer paths can all call
        // this without a double release.
        wakeLock = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // Hold a wake lock so the network request can finish while the phone is asleep.
        // Released by releaseWakeLock() once the check is done.
        PowerManager pmService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager no lock is taken, which releaseWakeLock tolerates through its
        // null check.
        if(pmService != null) {
            wakeLock = pmService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartMOT:SmsCheck");
            wakeLock.acquire(15 * 60 * 1000L); // safety release after 15 min if something hangs
        }

        Toast.makeText(this.context, "Checking Cars for MOT ...", Toast.LENGTH_LONG).show();

        if(new InternetCheck().Connected(this.context)){

            // get current hour under 24 hours format
            int pHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // only between 10:00 and 19:59
            boolean allowed = pHour > 9 && pHour < 20;

            // Example: a broadcast at 09:30 makes pHour 9, so allowed is false and the lock is
            // released without a request; at 10:05 pHour is 10 and the check runs.
            if(allowed){
                CarData(this.context);
            } else {
                releaseWakeLock();
            }

        } else {
            Toast.makeText(this.context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
            releaseWakeLock();
        }

        // Re-arm for 24 hours from now.
        scheduleNext(context, System.currentTimeMillis() + DAY_MS);
    }

    /** Arm the first reminder check a couple of minutes from now, then re-arm every 24 hours. */
    public void SetAlarm(Context context) {
        scheduleNext(context, System.currentTimeMillis() + FIRST_DELAY_MS);
    }

    /**
     * Each alarm fires once, so the daily cycle continues only because onReceive calls this on
     * every broadcast, whatever the check's outcome.
     */
    private void scheduleNext(Context context, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // The same component intent and request code 0 always yield a matching PendingIntent, so
        // AlarmManager replaces any pending alarm rather than adding a second one.
        Intent intent = new Intent(context, SmsCheck.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // setAndAllowWhileIdle still fires while the device is in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP uses wall-clock time and wakes the device, matching the
            // System.currentTimeMillis() based trigger.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }

        // The trigger time is logged as raw epoch milliseconds.
        Log.i("SMS", "Next SMS check scheduled for " + triggerAtMillis);
    }

}
