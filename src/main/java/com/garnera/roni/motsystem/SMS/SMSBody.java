/*
 * Builds the reminder text for one vehicle. The MOT date is parsed from year-month-day and
 * rewritten as day-month-year, and the raw text is kept when parsing fails. A nonzero smsLang
 * picks the layout directly, while 0 falls back to the SmsLanguage preference string, which
 * defaults to "1". Every layout puts the upper-cased registration, the date and the company into
 * fixed text and appends the ModifySms preference. A language code with no matching case returns
 * an empty string.
 */
package com.garnera.roni.motsystem.SMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garnera.roni.motsystem.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSBody {
    /**
     * The result is "" when nothing matches, for example smsLang 7 or a preference value of "9".
     */
    public String Message(Context context, Integer smsLang, String RegNo, String motD, String company) {
        String msg = "";
        SharedPreferences SPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String formattedDate = "";
        Date motDate = null;

        // Uses the device's default locale, unlike the English locale used in LazyAdapter; the
        // pattern is digits only.
        SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            motDate = mformat.parse(motD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Day, month and year are reordered, so parts 05, 03 and the year come out as 05-03 and
        // the year.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        if (motDate != null) {
            formattedDate = format.format(motDate);
        } else {
            // An unparseable date goes into the text unchanged, so the message still carries
            // whatever the row held.
            formattedDate = motD;
        }

        if (smsLang == 0) {
            // The stored value is a string, so only the exact texts "1" to "6" match. Each maps to
            // the same resource prefix as the numeric case of the same number.
            switch (SPreferences.getString("SmsLanguage", "1")) {
                case "1":
                    // Layout: part 2, registration, part 3, date, part 4, company, part 5, then
                    // the custom suffix, each joined by one space. When ModifySms is empty the
                    // message ends in a trailing space.
                    msg = context.getString(R.string.en2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.en3) + " " +
                            formattedDate + " " + context.getString(R.string.en4) + " " + company + " " +
                            context.getString(R.string.en5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case "2":
                    // Built from inline Unicode literals, not resources. The company comes before
                    // the registration and date, and the text closes with ". " and the suffix.
                    msg = "\u0397 \u0395\u03a4\u0391\u0399\u03a1\u0395\u0399\u0391 " + company + " \u03a3\u0391\u03a3 \u0395\u039d\u0397\u039c\u0395\u03a1\u03a9\u039d\u0395\u0399 \u039f\u03a4\u0399 \u039b\u0397\u0393\u0395\u0399 \u03a4\u039f \u039c\u039f\u03a4 \u03a4\u039f\u03a5 \u039f\u03a7\u0397\u039c\u0391\u03a4\u039f\u03a3 " +
                            RegNo.toUpperCase() + " \u03a3\u03a4\u0399\u03a3 " + formattedDate + ". " + SPreferences.getString("ModifySms", "");
                    break;
                case "3":
                    msg = context.getString(R.string.nl2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.nl3) + " " +
                            formattedDate + " " + context.getString(R.string.nl4) + " " + company + " " +
                            context.getString(R.string.nl5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case "4":
                    msg = context.getString(R.string.fr2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.fr3) + " " +
                            formattedDate + " " + context.getString(R.string.fr4) + " " + company + " " +
                            context.getString(R.string.fr5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case "5":
                    msg = context.getString(R.string.ru2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.ru3) + " " +
                            formattedDate + " " + context.getString(R.string.ru4) + " " + company + " " +
                            context.getString(R.string.ru5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case "6":
                    msg = context.getString(R.string.tu2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.tu3) + " " +
                            formattedDate + " " + context.getString(R.string.tu4) + " " + company + " " +
                            context.getString(R.string.tu5) + " " + SPreferences.getString("ModifySms", "");
                    break;
            }
        } else {
            // Same mapping as above, keyed by the integer code.
            switch (smsLang) {
                case 6:
                    msg = context.getString(R.string.tu2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.tu3) + " " +
                            formattedDate + " " + context.getString(R.string.tu4) + " " + company + " " +
                            context.getString(R.string.tu5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case 5:
                    msg = context.getString(R.string.ru2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.ru3) + " " +
                            formattedDate + " " + context.getString(R.string.ru4) + " " + company + " " +
                            context.getString(R.string.ru5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case 4:
                    msg = context.getString(R.string.fr2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.fr3) + " " +
                            formattedDate + " " + context.getString(R.string.fr4) + " " + company + " " +
                            context.getString(R.string.fr5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case 3:
                    msg = context.getString(R.string.nl2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.nl3) + " " +
                            formattedDate + " " + context.getString(R.string.nl4) + " " + company + " " +
                            context.getString(R.string.nl5) + " " + SPreferences.getString("ModifySms", "");
                    break;
                case 2:
                    // This literal differs from the one in preference case "2", so language 2
                    // yields different text depending on which branch picks it.
                    msg = "H " + " " + company + " " +
                            "\u03a3\u0391\u03a3 \u0395\u039d\u0397\u039c\u0395\u03a1\u03a9\u039d\u0395\u0399 \u039f\u03a4\u0399 \u039b\u0397\u0393\u0395\u0399 \u03a4\u039f \u039c\u039f\u03a4 " + RegNo.toUpperCase() + " \u03a3\u03a4\u0399\u03a3 " +
                            formattedDate + ". " + SPreferences.getString("ModifySms", "");
                    break;
                case 1:
                    msg = context.getString(R.string.en2) + " " + RegNo.toUpperCase() + " " + context.getString(R.string.en3) + " " +
                            formattedDate + " " + context.getString(R.string.en4) + " " + company + " " +
                            context.getString(R.string.en5) + " " + SPreferences.getString("ModifySms", "");
                    break;
            }
        }
        // Not trimmed or checked for length; SendSms splits long text into parts.
        return msg;
    }
}
