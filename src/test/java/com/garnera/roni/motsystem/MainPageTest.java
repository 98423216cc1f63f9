/*
 * Drives MainPage against the test server and reads back what its list shows. open() builds the
 * activity and runs the main looper until the vehicle counter leaves its loading text, which tells
 * each test that the server's answer has been applied. count and row read the ListView's adapter,
 * and other tests in this package reuse them. The tests cover the due list and its colours, a row
 * with an empty date, the error paths and the two row buttons.
 */
package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnera.roni.motsystem.MyAdapter.AdapterList;
import com.garnera.roni.motsystem.MyAdapter.LazyAdapter;
import com.garnera.roni.motsystem.Session.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;

public class MainPageTest extends BackendTestBase {

    /**
     * Waiting on the counter rather than on the list lets a test also see an empty list that came
     * from a finished request.
     */
    private MainPage open() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        TextView counter = page.findViewById(R.id.VehicleCounter);
        PhoneHost.idleUntil(() -> !counter.getText().toString().equals(page.getString(R.string.LoadingData)));
        return page;
    }

    static int count(MainPage page) {
        return ((ListView) page.findViewById(R.id.list)).getAdapter().getCount();
    }

    /**
     * Asks the adapter for a fresh view with no view to recycle, so the result shows the adapter's
     * current data even when nothing has been laid out.
     */
    static View row(MainPage page, int position) {
        ListView list = page.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheVehiclesDue() throws Exception {
        // The third argument is days until the MOT, as the date checks below show: -3 makes this
        // vehicle three days overdue.
        addVehicle("AB12CDE", "07700900001", -3);
        addVehicle("XY34ZZZ", "07700900002", 5);
        post("UpdateVehicleSmsCount.php", "Vid=2");
        // Forty days out lies beyond the 14-day window, so the counter and the list expect two
        // vehicles, not three.
        addVehicle("LATE999", "07700900003", 40);

        MainPage page = open();

        assertEquals("Welcome Jo", text(page.getWindow().getDecorView(), R.id.WelcomeMessage));
        assertEquals("Jo Garage", text(page.getWindow().getDecorView(), R.id.CompanyName));
        assertEquals("There are 2 vehicles due in the next 14 days.", text(page.getWindow().getDecorView(), R.id.VehicleCounter));
        assertEquals(2, count(page));
        View overdue = row(page, 0);
        LocalDate due = LocalDate.now().minusDays(3);
        assertEquals("AB12CDE", text(overdue, R.id.ListText));
        assertEquals("Owner AB12CDE", text(overdue, R.id.NameView));
        assertEquals(due.format(DateTimeFormatter.ofPattern("dd")), text(overdue, R.id.Day));
        // The expected month name is built in English, so the row's month must be in English
        // whatever the machine's locale.
        assertEquals(due.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)), text(overdue, R.id.Month));
        // An overdue date shows red and a coming one white; a count of zero hides the SMS counter,
        // while vehicle 2's count of one shows as text.
        assertEquals(Color.RED, ((TextView) overdue.findViewById(R.id.Day)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, overdue.findViewById(R.id.SMSCount).getVisibility());
        View coming = row(page, 1);
        assertEquals(Color.WHITE, ((TextView) coming.findViewById(R.id.Day)).getCurrentTextColor());
        assertEquals("1 message sent", text(coming, R.id.SMSCount));
    }

    @Test
    public void aRowWithAnUnreadableDateShowsNoDate() {
        MainPage page = open();
        // Builds a row by hand with an empty MOT date; the adapter must not throw and must leave
        // both date fields blank.
        AdapterList bad = new AdapterList();
        bad.setRegNo("AB12CDE");
        bad.setMotDate("");
        View row = new LazyAdapter(page, Collections.singletonList(bad), "Jo Garage", page).getView(0, null, null);

        assertEquals("AB12CDE", text(row, R.id.ListText));
        // Joining the two fields checks that both are empty in one assertion.
        assertEquals("", text(row, R.id.Day) + text(row, R.id.Month));
    }

    @Test
    public void anErrorAnswerOrAFailedRequestLeavesTheListEmpty() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        // With session id 2 the list request takes the error path; the second half restores id 1
        // and stops the server, so the same toast must then come from a failed request.
        new SessionManager(RuntimeEnvironment.getApplication()).SetID(2);
        MainPage page = open();
        assertEquals(0, count(page));
        assertEquals("The vehicles could not be loaded. Please try again.", ShadowToast.getTextOfLatestToast());

        // Clears the first toast so that the second assertion can only pass on a new one.
        ShadowToast.reset();
        new SessionManager(RuntimeEnvironment.getApplication()).SetID(1);
        backend.stop();
        page = open();
        assertEquals(0, count(page));
        assertEquals("The vehicles could not be loaded. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dismissRemovesTheRowAndRenewsTheDate() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        MainPage page = open();

        // buttonA removes the row at once, before any server answer; the test then waits for the
        // success toast before it reads the stored date.
        row(page, 0).findViewById(R.id.buttonA).performClick();

        assertEquals(0, count(page));
        PhoneHost.idleUntil(() -> page.getString(R.string.UpdateVehicle_Successfully).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject vehicle = vehicles().getJSONObject(0);
        // The renewed date is the old one plus one year: due in 3 days becomes today plus 3 days
        // plus a year.
        assertEquals(LocalDate.now().plusDays(3).plusYears(1).toString(), vehicle.getString("MOTDate"));
    }

    @Test
    public void sendTextsTheOwnerAndCountsIt() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        MainPage page = open();

        row(page, 0).findViewById(R.id.buttonB).performClick();

        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("07700900001", sms.getDestinationAddress());
        assertTrue(String.join("", sms.getParts()).contains("AB12CDE"));
        // A newly built row already shows the new count, while the server's count is posted in the
        // background, hence the wait.
        assertEquals("1 message sent", text(row(page, 0), R.id.SMSCount));
        PhoneHost.idleUntil(() -> smsCount(0) == 1);
    }
}
