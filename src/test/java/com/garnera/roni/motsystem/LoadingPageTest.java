/*
 * Checks the loading screen's start-up pass. Four vehicles are seeded on the test server, one for
 * each case: untexted and close, already counted on the server, already in the phone's sent log,
 * and too far off. LoadingPage is then opened, and the test waits until it starts the next
 * activity. Only the first vehicle may be texted, and the server counts afterwards prove that the
 * other three were skipped.
 */
package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import com.garnera.roni.motsystem.SMS.SmsSentLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.LocalDate;

public class LoadingPageTest extends BackendTestBase {

    @Test
    public void textsTheDueUntextedVehiclesThenOpensMainPage() throws Exception {
        localHour(12);
        Application app = RuntimeEnvironment.getApplication();
        addVehicle("AB12CDE", "07700900001", 3);
        addVehicle("TEXTED1", "07700900002", 5);
        // Raises vehicle 2's server count to one, so it counts as already texted although no
        // message is sent here.
        post("UpdateVehicleSmsCount.php", "Vid=2");
        addVehicle("LOGGED1", "07700900003", 2);
        // Logs vehicle 3 as texted for its exact MOT date, two days ahead, so only the phone's own
        // log, not the server, keeps it from being texted.
        SmsSentLog.markSent(app, 3, LocalDate.now().plusDays(2).toString());
        addVehicle("LATER11", "07700900004", 60);

        Robolectric.buildActivity(LoadingPage.class).setup();
        PhoneHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("07700900001", sms.getDestinationAddress());
        assertTrue(String.join("", sms.getParts()).startsWith("Dear customer, the MOT of your vehicle AB12CDE is due on "));
        assertTrue(SmsSentLog.wasSent(app, 1, LocalDate.now().plusDays(3).toString()));
        // smsCount takes a vehicle's position from zero; the expected counts are 1, 1, 0, 0, and
        // the second 1 is the count posted above, not a new text.
        assertEquals(1, smsCount(0));
        assertEquals(1, smsCount(1));
        assertEquals(0, smsCount(2));
        assertEquals(0, smsCount(3));
    }
}
