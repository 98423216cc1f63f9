/*
 * Fills each list row with a vehicle's registration, name, MOT day and month, and sent-SMS count.
 * Each row has three buttons. The first posts the vehicle id to the date-update endpoint and drops
 * the row from the shared list. The second builds the text with SMSBody, sends it through SendSms
 * and, on success, bumps the row's count and records the send in SmsSentLog. The third hands the
 * registration to MainPage. The list passed in is the same one the buttons edit, so removals and
 * count changes show up after notifyDataSetChanged.
 */
package com.garnera.roni.motsystem.MyAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garnera.roni.motsystem.AppController;
import com.garnera.roni.motsystem.MainPage;
import com.garnera.roni.motsystem.R;
import com.garnera.roni.motsystem.SMS.SMSBody;
import com.garnera.roni.motsystem.SMS.SendSms;
import com.garnera.roni.motsystem.SMS.SmsSentLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LazyAdapter extends BaseAdapter {
    private Activity activity;
    private List<AdapterList> adapterCollection;
    /**
     * Static, so it is shared by every instance; each constructor overwrites it with an inflater
     * from its own activity.
     */
    private static LayoutInflater inflater = null;
    private SharedPreferences SPreferences;
    String CompanyName;
    /**
     * Holds the item of the latest getView call only; the click listeners ignore it and fetch
     * their row again by position when clicked.
     */
    AdapterList adapterList;
    private Context context;

    /**
     * activity supplies the inflater and the MainPage check, while context is used for toasts,
     * preferences and strings.
     */
    public LazyAdapter(Activity activity, List<AdapterList> adapterCollection, String companyName, Context conn) {
        this.adapterCollection = adapterCollection;
        this.activity = activity;
        context = conn;
        CompanyName = companyName;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return adapterCollection.size();
    }

    /**
     * Returns the position itself, not the AdapterList; a caller who needs the row must index the
     * list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Date motD = null;

        View vi = convertView;
        // Recycled views are reused as they are, so every view setting below (listeners, texts,
        // colour, visibility) must be applied on every call to overwrite what the earlier row left
        // behind.
        if (convertView == null)
            vi = inflater.inflate(R.layout.expandable_list_item, null);
        adapterList = adapterCollection.get(position);

        Button btnEdit = vi.findViewById(R.id.buttonA);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is looked up again at click time, because the list may have shrunk or
                // changed since this view was bound.
                AdapterList list = adapterCollection.get(position);
                // Ids of 0 or below skip the request and only show the toast.
                if (list.getID() > 0) {
                    UpdateVehicleDate(list.getID(), context);
                    // The row is removed as soon as the request is queued, before the server
                    // answers; an error response shows a toast but does not put the row back.
                    adapterCollection.remove(position);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "Vehicle ID not found!, Please contact your the administrator",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btnSMS = vi.findViewById(R.id.buttonB);
        btnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on every click, so a change to the setting takes effect at once; the
                // setting counts as on when it has never been saved.
                SPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                if (SPreferences.getBoolean("SmsActivation", true)) {
                    AdapterList list = adapterCollection.get(position);
                    SendSms sendSms = new SendSms();
                    String motDate = list.getMotDate();
                    String smsMsg = new SMSBody().Message(context, list.getSMSLang(),
                            list.getRegNo(), motDate, CompanyName);
                    // Send returns true once the message is handed to the platform, so the count
                    // here goes up before any carrier result comes back.
                    if (sendSms.Send(list.getPhone(), smsMsg, list.getID(), context)) {
                        Integer current = list.getSMSCount();
                        // A null count becomes 0, so the first send stores 1.
                        if (current == null) current = 0;
                        list.setSMSCount(current + 1);
                        SmsSentLog.markSent(context, list.getID(), motDate);
                        Toast.makeText(context, "Message sent.", Toast.LENGTH_LONG).show();
                        notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(context, R.string.smsWarning, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btnPhoto = vi.findViewById(R.id.buttonC);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdapterList list = adapterCollection.get(position);
                // Outside MainPage the button does nothing.
                if (activity instanceof MainPage) {
                    ((MainPage) activity).startKmPhoto(list.getRegNo());
                }
            }
        });

       final TextView listText = vi.findViewById(R.id.ListText);
       final TextView nameView = vi.findViewById(R.id.NameView);
       listText.setText(adapterList.getRegNo());
       nameView.setText(adapterList.getName());

        // Stored dates are expected as year-month-day digits; a value in any other shape leads to
        // the null case below.
        SimpleDateFormat formatMotDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            // On a ParseException motD stays null: the day and month stay empty, and the colour block
            // below is skipped for it.
            motD = formatMotDate.parse(adapterList.getMotDate());

        } catch (ParseException e) {
            e.printStackTrace();
        }

       TextView dateText = vi.findViewById(R.id.Day);

       // "MMM" gives the short month name and "dd" the two-digit day, so month 03 and day 05 show
       // as "Mar" and "05".
       String month = motD == null ? "" : (String) android.text.format.DateFormat.format("MMM", motD);
       TextView monthText = vi.findViewById(R.id.Month);
       monthText.setText(month);

       String day = motD == null ? "" : (String) android.text.format.DateFormat.format("dd", motD);
       dateText.setText(day);

       // Compared with the current time, not with the start of today. The parsed date is midnight
       // of the MOT day, so on the MOT day itself it is already before now and shows red.
       Date c = new Date(System.currentTimeMillis());

        // With no parsed date the text colour is left untouched, so a recycled view keeps the
        // colour of its last row.
        if(motD != null) {
           if (motD.before(c)) {
               dateText.setTextColor(Color.parseColor("red"));
           }
           else {
               dateText.setTextColor(Color.parseColor("white"));
           }
       }
        TextView smsCountText = vi.findViewById(R.id.SMSCount);
        Integer sentCount = adapterList.getSMSCount();
        // 0 hides the label (INVISIBLE keeps its space), 1 uses the singular string, and 2 or more
        // use the plural, for example "3 " followed by MessagesSent.
        if (sentCount == null) sentCount = 0;
        if (sentCount > 1) {
            smsCountText.setVisibility(View.VISIBLE);
            smsCountText.setText(sentCount + " " + context.getString(R.string.MessagesSent));
        } else if (sentCount == 1) {
            smsCountText.setVisibility(View.VISIBLE);
            smsCountText.setText(sentCount + " " + context.getString(R.string.MessageSent));
        } else {
            smsCountText.setVisibility(View.INVISIBLE);
        }
        return vi;
    }

    /**
     * Posts the id as "Vid" and reports the outcome only by toast. The body is trimmed and
     * compared exactly, so any reply other than "success" or "error" shows nothing. The
     * application context keeps the callbacks from holding the activity.
     */
    public void UpdateVehicleDate(final Integer CarID, final Context c) {
        final Context context = c.getApplicationContext();
        Toast.makeText(context, R.string.UpdateVehicle_Loading, Toast.LENGTH_LONG).show();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://vehicleservice.example/PHP/UpdateVehicleDate.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if ((response.trim()).equals("success")) {
                            Toast.makeText(context, R.string.UpdateVehicle_Successfully, Toast.LENGTH_LONG).show();
                        }
                        if ((response.trim()).equals("error")) {
                            Toast.makeText(context, R.string.UpdateVehicle_Error, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.UpdateVehicle_Error, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Vid", CarID + "");
                return params;
            }
        };
        // A 20000 ms timeout with 1 retry allows up to two attempts before the error listener
        // runs.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared AppController queue; the method returns at once and the listeners
        // run later.
        AppController.getInstance().addToRequestQueue(postRequest);
    }
}
