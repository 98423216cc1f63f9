/*
 * Checks that SmsSentLog keys each record on both the vehicle id and the MOT date. A mark for
 * vehicle 7 on one date says nothing about another date or another vehicle, so a renewed MOT date
 * can be texted again.
 */
package com.garnera.roni.motsystem.SMS;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsSentLogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCustomerIsTextedOncePerMotDate() {
        SmsSentLog.markSent(context, 7, "2027-01-31");

        assertTrue(SmsSentLog.wasSent(context, 7, "2027-01-31"));
        assertFalse(SmsSentLog.wasSent(context, 7, "2028-01-31"));
        assertFalse(SmsSentLog.wasSent(context, 8, "2027-01-31"));
    }
}
