package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainPageTest extends BackendTestBase {

    @Test
    public void listsTheVehiclesDue() throws Exception {
        addVehicle("AB12CDE", "07700900001", -3);
        addVehicle("XY34ZZZ", "07700900002", 5);
        addVehicle("LATE999", "07700900003", 40);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        ListView list = page.findViewById(R.id.list);
        PhoneHost.idleUntil(() -> list.getAdapter().getCount() > 0);
        System.out.println("now=" + System.currentTimeMillis() + " " + new java.util.Date());
        assertEquals(2, list.getAdapter().getCount());
        TextView counter = page.findViewById(R.id.VehicleCounter);
        assertEquals("There are 2 vehicles due in the next 14 days.", counter.getText().toString());
    }
}
