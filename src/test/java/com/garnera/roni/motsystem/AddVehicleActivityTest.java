package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AddVehicleActivityTest extends BackendTestBase {

    private static void type(AddVehicleActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void checksTheRequiredFieldsThenAddsTheVehicle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        type(form, R.id.AddName, "Ann Owner");

        form.findViewById(R.id.AddVehicle).performClick();

        assertEquals("Phone is required!", ((EditText) form.findViewById(R.id.AddPhone)).getError().toString());
        assertEquals("Reg. Number is required!", ((EditText) form.findViewById(R.id.AddRegNo)).getError().toString());
        assertEquals("Date is required!", ((EditText) form.findViewById(R.id.AddDate)).getError().toString());
        assertNull(((EditText) form.findViewById(R.id.AddName)).getError());
        assertEquals(0, vehicles().length());

        type(form, R.id.AddPhone, "07700900001");
        type(form, R.id.AddRegNo, "AB12CDE");
        type(form, R.id.AddDate, "2027-03-05");
        form.findViewById(R.id.AddVehicle).performClick();
        PhoneHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("Added Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("AB12CDE", vehicles().getJSONObject(0).getString("RegNo"));
        assertEquals("2027-03-05", vehicles().getJSONObject(0).getString("MOTDate"));
    }

    @Test
    public void saysWhenTheServerRefusesOrCannotBeReached() throws Exception {
        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        type(form, R.id.AddPhone, "07700900001");
        type(form, R.id.AddRegNo, "AB12CDE");
        type(form, R.id.AddDate, "05/03/2027");

        form.findViewById(R.id.AddVehicle).performClick();
        PhoneHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The server could not add this vehicle. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, vehicles().length());

        ShadowToast.reset();
        backend.stop();
        form.findViewById(R.id.AddVehicle).performClick();
        PhoneHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not reach garage-portal.example. Check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, form.findViewById(R.id.AddVehicle).isEnabled());
    }
}
