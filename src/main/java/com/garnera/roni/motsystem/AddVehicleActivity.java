/*
 * Collects a vehicle's owner name, phone, registration number, MOT date and email, then posts them
 * with the signed-in user's id to a server script through the app-wide Volley queue. onCreate
 * applies the saved language, inflates the layout, binds the fields and validates on each tap.
 * HTTPData builds the form POST, and its callbacks turn the reply or error into a toast, moving to
 * MainPage on success. showProgress is the one place that toggles the progress dialog and the
 * button, and onDestroy dismisses any dialog still showing.
 */
package com.garnera.roni.motsystem;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.Session.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

public class AddVehicleActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read again in getParams when Volley builds the request body, so the
     * values posted are the ones present at that moment.
     */
    EditText AddDate;
    EditText AddEmail;
    EditText AddName;
    EditText AddPhone;
    EditText AddRegNo;
    private SharedPreferences SPreferences;
    private SessionManager session;
    /**
     * Created lazily on the first showProgress(true) and reused for later sends; it stays null
     * until then, which both showProgress and onDestroy check.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored language values map as "1" English, "2" Greek and "3" Dutch; the default "1"
        // applies when nothing has been saved.
        SPreferences =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String getLanguage = SPreferences.getString("AppLanguage", "1");
        switch (getLanguage) {
            case "1":
                ChangeLanguage("en");
                break;
            case "2":
                ChangeLanguage("el");
                break;
            case "3":
                ChangeLanguage("nl");
                break;

        }


        // The view lookups below rely on the layout that ChangeLanguage set in the switch above.
        this.session = new SessionManager(this);

        ((TextView) findViewById(R.id.CompanyName)).setText(this.session.GetCompanyName());

        AddName = findViewById(R.id.AddName);
        AddPhone = findViewById(R.id.AddPhone);
        AddRegNo = findViewById(R.id.AddRegNo);
        AddDate = findViewById(R.id.AddDate);
        AddEmail = findViewById(R.id.AddEmail);
        final Button AddVehicle = findViewById(R.id.AddVehicle);
        AddVehicle.setActivated(true);

        AddVehicle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Phone, registration number and date are required, while name and email may be
                // blank. status becomes true only from a non-blank phone, and either later check
                // can reset it, so a filled phone with a blank date leaves status false and flags
                // just the date field.
                boolean status = false;

                if(AddPhone.getText().toString().trim().equals("")){

                    AddPhone.setError( "Phone is required!" );
                }
                else {

                    status = true;
                }

                if(AddRegNo.getText().toString().trim().equals("")){

                    AddRegNo.setError( "Reg. Number is required!" );

                    status = false;
                }
                if(AddDate.getText().toString().trim().equals("")){

                    AddDate.setError( "Date is required!" );

                    status = false;
                }


                if (status){

                    HTTPData();
                }


            }
        });
    }


    /**
     * Sets both the JVM default locale and the base context's resource configuration, then
     * inflates the layout so its strings resolve in the new locale; calling it again re-inflates
     * the whole view.
     */
    private void ChangeLanguage(String languageCode){

        Locale locale=new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config=new Configuration();
        config.locale=locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_add_vehicle);


    }



    /**
     * Shows progress first, then queues a form-encoded POST; every outcome path calls
     * showProgress(false) before any toast or navigation.
     */
    public void HTTPData() {
        showProgress(true);
        StringRequest req = new StringRequest(
                Request.Method.POST,
                "https://garage-portal.example/PHP/InsertVehicleAndroid.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgress(false);
                        // The reply is trimmed and lowercased with a fixed locale, so matching is
                        // not affected by the Greek or Dutch default set earlier. "success" is
                        // tested before "error", so a body like "Success, no error" counts as
                        // added, while a null or blank body is treated as a failure.
                        String normalized = response == null ? "" : response.trim().toLowerCase(Locale.US);
                        Log.i("AddVehicle", "Insert response: " + response);
                        if (normalized.contains("success")) {
                            Toast.makeText(AddVehicleActivity.this.getApplicationContext(), "Added Successfully", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(AddVehicleActivity.this, MainPage.class);
                            // Starts MainPage in a fresh task and clears the current one, so Back
                            // does not return to this form after a successful insert.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else if (normalized.contains("error") || normalized.isEmpty()) {
                            Toast.makeText(AddVehicleActivity.this.getApplicationContext(),
                                    "The server could not add this vehicle. Please try again.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AddVehicleActivity.this.getApplicationContext(),
                                    "Unexpected answer from the server: " + response.trim(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        Log.w("AddVehicle", "Insert failed", error);
                        Toast.makeText(AddVehicleActivity.this.getApplicationContext(),
                                describeError(error), Toast.LENGTH_LONG).show();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // session.GetID() is turned into text by string concatenation, so its string form
                // is what gets posted.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Name", AddName.getText().toString());
                params.put("Phone", AddPhone.getText().toString());
                params.put("RegNo", AddRegNo.getText().toString());
                params.put("MOTDate", AddDate.getText().toString());
                params.put("Email", AddEmail.getText().toString());
                params.put("UserId", session.GetID()+"");

                return params;
            }
        };
        // Each attempt waits up to 15000 ms, with one retry whose timeout grows by the default
        // backoff multiplier. A slow server can therefore receive the insert twice, and the error
        // listener fires only after both attempts fail.
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(req);
    }

    private void showProgress(boolean show) {
        // The button is looked up on every call rather than kept in a field. Disabling it while
        // the dialog is up stops a second tap from queuing another insert.
        Button addVehicleButton = findViewById(R.id.AddVehicle);
        if (addVehicleButton != null) {
            addVehicleButton.setEnabled(!show);
        }
        if (show) {
            if (pDialog == null) {
                pDialog = new ProgressDialog(this);
                pDialog.setCancelable(false);
                pDialog.setMessage("Adding new vehicle, Please wait..");
            }
            // Showing a dialog on an activity that is finishing fails because its window is going
            // away, so the show is skipped then. The isShowing check keeps repeated calls from
            // showing it again.
            if (!pDialog.isShowing() && !isFinishing()) {
                pDialog.show();
            }
        } else if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog's window from leaking when the
        // activity is destroyed with a request still pending.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    private String describeError(VolleyError error) {
        // Checks run from most to least specific. The SSL cause chain comes first because Volley
        // can wrap an SSL failure inside a connection error, which would otherwise match
        // NoConnectionError below. Any other error that carries an HTTP response reports its
        // status code.
        if (hasSslCause(error)) {
            return "Secure connection (HTTPS) to garage-portal.example failed. If you are on a company/office Wi-Fi, switch to mobile data and try again.";
        }
        if (error instanceof TimeoutError) {
            return "The server did not answer in time. The vehicle was not added.";
        }
        if (error instanceof NoConnectionError) {
            return "Could not reach garage-portal.example. Check your internet connection.";
        }
        if (error.networkResponse != null) {
            return "Server error while adding the vehicle (HTTP "
                    + error.networkResponse.statusCode + ").";
        }
        return "Could not add the vehicle: " + error.getClass().getSimpleName();
    }

    private boolean hasSslCause(Throwable failure) {
        // Walks the getCause chain down from the Volley error, returning false when the chain ends
        // without an SSLException.
        Throwable current = failure;
        while (current != null) {
            if (current instanceof SSLException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }
}
