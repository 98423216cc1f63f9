package com.garnera.roni.motsystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.Session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in screen, the app's start. A signed-in user goes straight on to LoadingPage.
 */
public class WelcomeActivity extends AppCompatActivity {

    SessionManager session;
    EditText email;
    EditText password;
    String URL = "https://mot-service.example/PHP/Login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        if (session.isLoggedIn()) {
            goToLoadingPage();
            return;
        }
        setContentView(R.layout.activity_welcome);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        ((Button) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean status = true;
                if (email.getText().toString().trim().isEmpty()) {
                    email.setError("Email is required!");
                    status = false;
                }
                if (password.getText().toString().isEmpty()) {
                    password.setError("Password is required!");
                    status = false;
                }
                if (status) {
                    Login(email.getText().toString().trim(), new MD5().encrept(password.getText().toString()));
                }
            }
        });
    }

    void Login(final String userEmail, final String passwordHash) {
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("error")) {
                        Toast.makeText(WelcomeActivity.this, json.optString("error_msg", "Login failed."), Toast.LENGTH_LONG).show();
                        return;
                    }
                    session.SetID(json.getInt("id"));
                    session.SetName(json.getString("Name"));
                    session.SetCompanyName(json.getString("CompanyName"));
                    session.SetEmail(json.getString("Email"));
                    session.SetModifySms(json.getString("ModifySms"));
                    session.SetInterval(json.getString("Interval"));
                    session.SetRenewPeriod(json.getString("RenewPeriod"));
                    session.SetLogin(true);
                    goToLoadingPage();
                } catch (JSONException e) {
                    Toast.makeText(WelcomeActivity.this, "Unexpected answer from the server.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(WelcomeActivity.this, "Could not reach the server. Check your internet connection.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", userEmail);
                params.put("password", passwordHash);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    private void goToLoadingPage() {
        startActivity(new Intent(this, LoadingPage.class));
        finish();
    }
}
