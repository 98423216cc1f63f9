package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;

import com.garnera.roni.motsystem.Session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import stubs.MotBackend;

/** Each test gets a fresh backend stand-in holding user 1, the phone's parts, and a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected MotBackend backend;
    protected String server;
    private TimeZone zone;
    private Locale locale;

    @Before
    public void startBackend() throws Exception {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        backend = new MotBackend(0, 1, "Jo", "Jo Garage", "jo@example.com", "letmein");
        server = "http://127.0.0.1:" + backend.port();
        PhoneHost.setUp(server);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.SetID(1);
        session.SetName("Jo");
        session.SetCompanyName("Jo Garage");
    }

    @After
    public void stopBackend() {
        backend.stop();
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    protected static void localHour(int hour) {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        int offset = ((hour - utcHour + 36) % 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    protected String post(String endpoint, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/PHP/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Adds a vehicle of user 1 whose MOT falls the given number of days from today. */
    protected void addVehicle(String regNo, String phone, int days) throws Exception {
        assertEquals("success", post("InsertVehicleAndroid.php", "Name=Owner+" + regNo + "&Phone=" + phone
                + "&RegNo=" + regNo + "&MOTDate=" + LocalDate.now().plusDays(days) + "&Email=&UserId=1"));
    }

    /** Every vehicle of user 1, as the stand-in holds it. */
    protected JSONArray vehicles() throws Exception {
        return new JSONObject(post("SmsData.php", "id=1&Interval=3650")).getJSONArray("Data");
    }

    /** The stand-in's SMS count of user 1's vehicle at that index. */
    protected int smsCount(int index) {
        try {
            return vehicles().getJSONObject(index).getInt("SMSCount");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
