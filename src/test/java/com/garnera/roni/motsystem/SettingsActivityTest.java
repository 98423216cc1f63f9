/*
 * Checks that choices made on the settings screen reach the rest of the app. The first two tests
 * set a preference through the fragment that SettingsActivity shows, then open MainPage with one
 * vehicle and act on its row, so the value must travel through the stored preferences. The third
 * test taps the send-to-a-friend menu item and reads the chooser that it starts.
 */
package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends BackendTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the PreferenceFragment in R.id.settings_container; setting a preference on it stores
     * the value where the other screens read it.
     */
    private static PreferenceFragment settings() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Waits for exactly one row so that the row buttons are clicked on loaded data; count and row
     * come from MainPageTest.
     */
    private MainPage openWithOneVehicle() throws Exception {
        addVehicle("AB12CDE", "07700900001", 3);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        PhoneHost.idleUntil(() -> MainPageTest.count(page) == 1);
        return page;
    }

    @Test
    public void smsTurnedOffStopsTheSendButton() throws Exception {
        ((SwitchPreference) settings().findPreference("SmsActivation")).setChecked(false);
        MainPage page = openWithOneVehicle();

        MainPageTest.row(page, 0).findViewById(R.id.buttonB).performClick();

        // With SmsActivation off, pressing send shows this toast and hands no text to SmsManager,
        // so the shadow's last message stays null.
        assertEquals("SMS sending is turned off in the settings.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void theSmsAndAppLanguagesReachTheTextAndTheAddVehicleScreen() throws Exception {
        // SmsLanguage "4" gives the French text, as in SMSBodyTest, while AppLanguage "3" switches
        // the screens to Dutch; the two settings act independently.
        PreferenceFragment settings = settings();
        ((ListPreference) settings.findPreference("SmsLanguage")).setValue("4");
        ((ListPreference) settings.findPreference("AppLanguage")).setValue("3");
        MainPage page = openWithOneVehicle();

        MainPageTest.row(page, 0).findViewById(R.id.buttonB).performClick();
        String text = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(text.startsWith("Cher client, le contrôle technique de votre véhicule AB12CDE expire le "));

        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        assertEquals("Voertuig toevoegen", ((TextView) form.findViewById(R.id.AddVehicle)).getText().toString());
    }

    @Test
    public void sendToAFriendOffersTheMessage() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        shadowOf(page).clickMenuItem(R.id.SendToFriend);

        // The menu item starts a chooser, not the share intent itself; the share intent is wrapped
        // in the chooser's EXTRA_INTENT, with the app's SendToFriendMessage as its text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.SendToFriendMessage), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
