package com.garnera.roni.motsystem.SMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Local log of customers we have already texted, keyed by the customer id plus the MOT date,
 * so a customer is texted at most once per MOT date.
 */
public final class SmsSentLog {

    /**
     * One string set holds every "id|motDate" key.
     */
    private static final String KEY = "SmsSentKeys";
    /**
     * Once this many keys are stored, markSent empties the set before adding. Earlier keys then no
     * longer block a repeat send.
     */
    private static final int MAX_ENTRIES = 1000;
    private static final String PENDING_KEY = "SmsPendingCountUpdates";

    private SmsSentLog() {
    }

    public static boolean wasSent(Context context, int id, String motDate) {
        return keys(context).contains(key(id, motDate));
    }

    public static void markSent(Context context, int id, String motDate) {
        // Copied because the set returned by getStringSet must not be modified.
        Set<String> sent = new HashSet<>(keys(context));
        if (sent.size() >= MAX_ENTRIES) {
            sent.clear(); // keeps the single SharedPreferences entry bounded
        }
        sent.add(key(id, motDate));
        // apply() writes asynchronously; the in-memory value updates at once.
        preferences(context).edit().putStringSet(KEY, sent).apply();
    }

    /*
     * Queue of customer ids whose SMS count update has not yet been confirmed by the server.
     */
    public static Set<String> pendingCountUpdates(Context context) {
        Set<String> pending = preferences(context).getStringSet(PENDING_KEY, null);
        // Returns a copy, so callers may change it freely; null becomes an empty set.
        return pending == null ? new HashSet<String>() : new HashSet<>(pending);
    }

    public static void addPendingCountUpdate(Context context, int id) {
        Set<String> pending = pendingCountUpdates(context);
        pending.add(String.valueOf(id));
        preferences(context).edit().putStringSet(PENDING_KEY, pending).apply();
    }

    public static void removePendingCountUpdate(Context context, int id) {
        Set<String> pending = pendingCountUpdates(context);
        // Saves only when the id was actually present.
        if (pending.remove(String.valueOf(id))) {
            preferences(context).edit().putStringSet(PENDING_KEY, pending).apply();
        }
    }

    private static Set<String> keys(Context context) {
        Set<String> stored = preferences(context).getStringSet(KEY, null);
        // Returned uncopied, so callers must copy before changing it, as markSent does.
        return stored == null ? new HashSet<String>() : stored;
    }

    private static String key(int id, String motDate) {
        // For example, id 42 with MOT date text d gives "42|d". A null date gives "42|", so all of
        // an id's null-date rows share one key.
        return id + "|" + (motDate == null ? "" : motDate);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
