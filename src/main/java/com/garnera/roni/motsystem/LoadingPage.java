/*
 * Shows a loading screen, optionally sends MOT reminder SMS, then opens the main page. SMS sending
 * happens only when there is a connection, the hour is inside the allowed window, the
 * SmsActivation preference is on, and SEND_SMS is granted. The server's vehicle list is reduced to
 * the vehicles not yet messaged and stored in parallel lists. SmsSendTask then sends one message
 * per entry on a background thread while a progress dialog shows. Every path, whether it succeeds,
 * fails or is skipped, ends in goToMainPage.
 */
package com.garnera.roni.motsystem;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.SMS.SMSBody;
import com.garnera.roni.motsystem.SMS.SendSms;
import com.garnera.roni.motsystem.SMS.SmsSentLog;
import com.garnera.roni.motsystem.Session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPage extends AppCompatActivity {

    SessionManager session;
    private static final String TAG_id = "id";
    private static final String TAG_NAME = "Name";
    private static final String TAG_PHONE = "Phone";
    private static final String TAG_RegNo = "RegNo";
    private static final String TAG_MotDate = "MOTDate";
    private static final String TAG_SMSCount = "SMSCount";
    private static final String TAG_SMSLang = "SMSLang";
    private static final String TAG_ERROR = "error";
    private static final int REQUEST_SEND_SMS_PERMISSION = 51;
    private SharedPreferences SPreferences;

    String URL = "https://mot-service.example/PHP/SmsData.php";

    /**
     * These seven lists are parallel: index i in each describes the same vehicle, so they are
     * always added to and cleared together, and SmsSendTask reads them by the same index.
     */
    private List<Integer> IDList = new ArrayList<>();
    private List<String> NameList = new ArrayList<>();
    private List<String> PhoneList = new ArrayList<>();
    private List<String> RegNoList = new ArrayList<>();
    private List<String> MotDateList = new ArrayList<>();
    private List<Integer> SMSCountList = new ArrayList<>();
    private List<Integer> SMSLangList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_page);
        session = new SessionManager(LoadingPage.this);
        SPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        TextView CompanyNameText = findViewById(R.id.CompanyNameLoading);
        CompanyNameText.setText(session.GetCompanyName());

        Boolean connect = new InternetCheck().Connected(LoadingPage.this);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (connect) {
            // The window is 10:00 to 19:59. At 09:30 the hour is 9, so the app goes straight to
            // the main page; at 19:59 the hour is 19, so messages are sent.
            if (hour > 9 && hour < 20) {
                // A missing preference defaults to true, so SMS sending is on until the user turns
                // it off.
                if (!SPreferences.getBoolean("SmsActivation", true)) {
                    goToMainPage();
                } else {
                    requestSmsPermissionThenFetch();
                }
            } else {
                goToMainPage();
            }
        } else {
            Toast.makeText(LoadingPage.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
            goToMainPage();
        }
    }

    /**
     * Runtime-check the SEND_SMS permission before fetching the MOT data.
     * On API 23+ the permission is requested when it has not been granted yet.
     */
    private void requestSmsPermissionThenFetch() {
        // Below API 23 the permission is granted at install, so the fetch starts at once. On newer
        // versions the answer arrives later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    REQUEST_SEND_SMS_PERMISSION);
        } else {
            CarData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, so only this activity's SMS request can
        // start the fetch.
        if (requestCode != REQUEST_SEND_SMS_PERMISSION) return;
        // An empty grantResults array, as when the dialog is dismissed, counts as a denial and
        // leads to the main page.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CarData();
        } else {
            Toast.makeText(LoadingPage.this, R.string.sms_permission_denied, Toast.LENGTH_LONG).show();
            goToMainPage();
        }
    }

    /**
     * Posts the session id and reminder interval to URL. A successful body goes to JsonConverter.
     */
    void CarData (){

        StringRequest MotRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
               JsonConverter(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Skip the SMS-send step so the user still reaches the main page.
                goToMainPage();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The id is sent as a string built by concatenation, because Volley form
                // parameters are all strings.
                params.put(TAG_id, "" + session.GetID());
                // The interval is stored as a string preference and falls back to "14" when it has
                // never been set.
                params.put("Interval", SPreferences.getString("SmsInterval", "14"));


                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(MotRequest);
    }

    private void JsonConverter (String response) {
        /* fills the vehicle lists from the JSON response */
        try {
            // The lists are cleared before parsing, so a repeated response cannot append duplicate
            // vehicles.
            clearLists();
            JSONObject json = new JSONObject(response);
            // getBoolean throws when "error" is missing or not a boolean, which the catch below
            // handles. When error is true, no entries are added, the lists stay empty, and the
            // user is sent to the main page.
            boolean error = json.getBoolean(TAG_ERROR);
            if (!error) {
                JSONArray jsonArray = json.getJSONArray("Data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int serverSmsCount = jsonObject.getInt(TAG_SMSCount);
                    // Skip vehicles already messaged, by the server-side
                    // counter or by the device-side sent log.
                    if (serverSmsCount != 0) continue;
                    int vehicleId = jsonObject.getInt(TAG_id);
                    String motDate = jsonObject.getString(TAG_MotDate);
                    // The device-side log is checked with the vehicle id and MOT date together.
                    // This skips a vehicle even when the server counter still reads 0.
                    if (SmsSentLog.wasSent(LoadingPage.this, vehicleId, motDate)) continue;

                    IDList.add(vehicleId);
                    NameList.add(jsonObject.getString(TAG_NAME));
                    PhoneList.add(jsonObject.getString(TAG_PHONE));
                    RegNoList.add(jsonObject.getString(TAG_RegNo));
                    MotDateList.add(motDate);
                    SMSCountList.add(serverSmsCount);
                    SMSLangList.add(jsonObject.getInt(TAG_SMSLang));
                }
            }

            if(IDList.isEmpty()){
                goToMainPage();
            } else {
                // The string argument is not read by doInBackground; it only satisfies execute's
                // signature.
                new SmsSendTask().execute("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If parsing fails for any reason, don't strand the user on the
            // loading page.
            goToMainPage();
        }
    }

    private void clearLists() {
        IDList.clear();
        NameList.clear();
        PhoneList.clear();
        RegNoList.clear();
        MotDateList.clear();
        SMSCountList.clear();
        SMSLangList.clear();
    }

    private void goToMainPage() {
        // Several paths can call this method, for example the task finishing after an error
        // already navigated away. This check keeps MainPage from being started twice.
        if (isFinishing()) return;
        startActivity(new Intent(LoadingPage.this, MainPage.class));
        finish();
    }

    /**
     * Runs the sending loop off the UI thread. onPreExecute, onProgressUpdate and onPostExecute
     * run on the UI thread and own the dialog.
     */
    private class SmsSendTask extends AsyncTask<String, Integer, String> {

        ProgressDialog dialog;

        @Override
        protected String doInBackground(String... Args) {
            try {
                int progressCounter = 0;
                for (int i = 0; i < IDList.size(); i++) {
                    // The loop stops early if the task is cancelled or the activity is finishing,
                    // so no messages are sent for a closed screen.
                    if (isCancelled() || isFinishing()) break;

                    String smsBody = new SMSBody().Message(getApplicationContext(), SMSLangList.get(i), RegNoList.get(i), MotDateList.get(i), session.GetCompanyName());
                    boolean sent = new SendSms().Send(PhoneList.get(i), smsBody, IDList.get(i), getApplicationContext());
                    // Only sends that report success are recorded, so a failed vehicle stays
                    // eligible on the next launch if the server count is still 0.
                    if (sent) {
                        SmsSentLog.markSent(getApplicationContext(), IDList.get(i), MotDateList.get(i));
                    }

                    progressCounter++;
                    // Each message is followed by a 2.5-second pause before its progress update.
                    // For example, 4 vehicles take about 10 seconds, plus the final 4-second wait.
                    Thread.sleep(2500);
                    publishProgress(progressCounter);
                }
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The result is unused; onPostExecute runs even after an interruption, so navigation
            // still happens.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            goToMainPage();
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoadingPage.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Sending messages, Please wait.");
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            // The maximum equals the number of queued vehicles, so the bar fills exactly when the
            // counter reaches the list size.
            dialog.setMax(IDList.size());
            dialog.setProgress(0);
            dialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The logged value is the count of processed vehicles, sent or not, not the number of
            // successful sends.
            Log.v("count", progress[0].toString());
            if (dialog != null) {
                dialog.setProgress(progress[0]);
            }
        }
    }
}
