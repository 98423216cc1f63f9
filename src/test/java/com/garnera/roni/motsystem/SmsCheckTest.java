/*
 * Covers the SmsCheck alarm receiver. Opening MainPage schedules an alarm whose PendingIntent
 * targets SmsCheck. When the alarm fires in hours, due vehicles not yet counted are texted one at
 * a time, each is logged in SmsSentLog and counted on the server, and the alarm is set again at
 * least a day ahead. Outside hours nothing is sent, but the alarm is still renewed. The last test
 * makes the count request fail and shows the pending count being posted when MainPage next opens.
 */
package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.garnera.roni.motsystem.SMS.SmsCheck;
import com.garnera.roni.motsystem.SMS.SmsSentLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

public class SmsCheckTest extends BackendTestBase {

    /**
     * One day in milliseconds, 86,400,000, used as the minimum delay of the renewed alarm.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    /**
     * Passes only with exactly one scheduled alarm, aimed at SmsCheck and due no earlier than
     * earliest; a leftover second alarm fails the size check.
     */
    private void assertOneAlarmForSmsCheckAfter(long earliest) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(SmsCheck.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        assertTrue(scheduled.get(0).getTriggerAtMs() >= earliest);
    }

    @Test
    public void openingTheMainPageLeavesOneAlarm() {
        long now = System.currentTimeMillis();
        // Opening the page twice still leaves one alarm, so scheduling replaces rather than adds;
        // that alarm must be at least one minute out.
        Robolectric.buildActivity(MainPage.class).setup();
        Robolectric.buildActivity(MainPage.class).setup();

        assertOneAlarmForSmsCheckAfter(now + 60_000);
    }

    @Test
    public void inHoursTheAlarmTextsTheDueVehiclesInTurnAndReArms() throws Exception {
        localHour(12);
        addVehicle("AB12CDE", "07700900001", 1);
        addVehicle("XY34ZZZ", "07700900002", 2);
        // The vehicles are due in 1, 2 and 3 days; the third is counted on the server first, so
        // only the first two are expected to be texted.
        addVehicle("TEXTED1", "07700900003", 3);
        post("UpdateVehicleSmsCount.php", "Vid=3");
        Robolectric.buildActivity(MainPage.class).setup();
        long now = System.currentTimeMillis();

        // Fires the alarm by hand; the loop then advances the main looper 100 ms at a time until
        // the first text appears.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        PhoneHost.idleUntil(() -> {
            main.idleFor(Duration.ofMillis(100));
            return sms.getLastSentMultipartTextMessageParams() != null;
        });
        assertEquals("07700900001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The texts are spaced out: 3,800 ms after the first is seen, the last one is still the
        // first, and 200 ms later it is the second.
        main.idleFor(Duration.ofMillis(3800));
        assertEquals("07700900001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        main.idleFor(Duration.ofMillis(200));
        assertEquals("07700900002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        assertTrue(SmsSentLog.wasSent(app, 2, LocalDate.now().plusDays(2).toString()));
        PhoneHost.idleUntil(() -> smsCount(0) == 1 && smsCount(1) == 1);
        // Vehicle 3 keeps its earlier count of 1, so it was not texted again.
        assertEquals(1, smsCount(2));
        assertOneAlarmForSmsCheckAfter(now + DAY_MS);
    }

    @Test
    public void outsideHoursTheCheckTextsNothingAndStillReArms() throws Exception {
        localHour(22);
        addVehicle("AB12CDE", "07700900001", 1);
        long now = System.currentTimeMillis();

        // Calls the receiver directly rather than firing an alarm; the sleep and 30 s of looper
        // time give any background work room to send before the checks.
        new SmsCheck().onReceive(app, new Intent(app, SmsCheck.class));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(0, smsCount(0));
        assertOneAlarmForSmsCheckAfter(now + DAY_MS);
    }

    @Test
    public void aCountTheServerDidNotConfirmIsPostedOnTheNextStart() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        PhoneHost.idleUntil(() -> MainPageTest.count(page) == 1);
        // Binds a loopback socket on a free port and closes it when the try ends, so the address
        // set here refuses connections and the count request from the send fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("motsystem.server", "http://127.0.0.1:" + closed.getLocalPort());
        }

        MainPageTest.row(page, 0).findViewById(R.id.buttonB).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed count is kept as pending under the vehicle's id, "1", and the server still
        // shows 0.
        assertTrue(SmsSentLog.pendingCountUpdates(app).contains("1"));
        assertEquals(0, smsCount(0));

        // Points back at the working server; opening MainPage again posts the pending count, which
        // empties the pending list and raises the server count to 1.
        System.setProperty("motsystem.server", server);
        Robolectric.buildActivity(MainPage.class).setup();
        PhoneHost.idleUntil(() -> SmsSentLog.pendingCountUpdates(app).isEmpty());
        assertEquals(1, smsCount(0));
    }
}
