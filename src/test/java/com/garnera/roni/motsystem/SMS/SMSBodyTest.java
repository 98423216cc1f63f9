/*
 * Checks the text that SMSBody.Message builds for each language number. The registration is passed
 * in lower case and the date as year-month-day, and every expected text shows them as upper case
 * and day-month-year, with the company name placed in the text. Language 0 reads the SmsLanguage
 * preference, an unknown number gives an empty text, and the ModifySms preference is appended at
 * the end.
 */
package com.garnera.roni.motsystem.SMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSBodyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String message(int smsLang) {
        return new SMSBody().Message(context, smsLang, "ab12cde", "2027-01-31", "Jo Garage");
    }

    private void setPreference(String key, String value) {
        // commit writes synchronously, so the next Message call already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void eachLanguageReadsAsAReminderWithTheRegistrationDateAndCompany() {
        assertEquals("Dear customer, the MOT of your vehicle AB12CDE is due on 31-01-2027 so please book your test with"
                + " Jo Garage soon. Thank you. ", message(1));
        assertTrue(message(3).startsWith("Beste klant, de APK van uw voertuig AB12CDE verloopt op 31-01-2027 "));
        assertTrue(message(4).startsWith("Cher client, le contrôle technique de votre véhicule AB12CDE expire le 31-01-2027 "));
        assertTrue(message(5).startsWith("Уважаемый клиент, техосмотр вашего автомобиля AB12CDE истекает 31-01-2027 "));
        assertTrue(message(6).startsWith("Sayın müşterimiz, AB12CDE plakalı aracınızın muayene tarihi 31-01-2027 "));
        assertTrue(message(2).contains("Jo Garage") && message(2).contains("AB12CDE") && message(2).contains("31-01-2027"));
        // 9 matches no language, so the message is empty.
        assertEquals("", message(9));
    }

    @Test
    public void languageZeroFollowsTheSmsLanguageSettingAndTheSuffixEndsEveryText() {
        // With no SmsLanguage set, language 0 gives the same text as language 1.
        assertEquals(message(1), message(0));
        setPreference("SmsLanguage", "4");
        assertEquals(message(4), message(0));
        setPreference("SmsLanguage", "9");
        assertEquals("", message(0));

        setPreference("ModifySms", "Call 0123.");
        // The suffix follows the closing word and its trailing space.
        assertTrue(message(3).endsWith(" Bedankt. Call 0123."));
        // A date not in year-month-day form is passed through unchanged.
        assertTrue(new SMSBody().Message(context, 1, "ab12cde", "31/01/2027", "Jo Garage").contains(" due on 31/01/2027 "));
    }
}
