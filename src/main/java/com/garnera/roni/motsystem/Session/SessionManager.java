/*
 * Keeps the logged-in user's profile in the private preferences file UserData. Each setter writes
 * one key through a single editor created in the constructor and commits it synchronously before
 * returning. Each getter reads its key back with a fixed default when it is absent. SmsCheck reads
 * GetID and GetCompanyName from here when building its request and messages.
 */
package com.garnera.roni.motsystem.Session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
    // LogCat tag
    private static String TAG = SessionManager.class.getSimpleName();

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_CODE = "UserData";

    // All Shared Preferences Keys
    private static final String KEY_IS_LOGGED = "isLoggedIn";
    private static final String KEY_ID = "UserID";
    private static final String KEY_NAME = "UserName";
    private static final String KEY_CompanyName = "UserCompanyName";
    private static final String KEY_EMAIL = "UserEmail";
    private static final String KEY_ModifySms = "ModifySms";
    private static final String KEY_Interval = "Interval";
    private static final String KEY_RenewPeriod = "RenewPeriod";


    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        // Every instance opens the same named file, so values written through one instance are
        // visible to the others.
        pref = _context.getSharedPreferences(PREF_CODE, PRIVATE_MODE);
        // The editor is reused by all setters; each commit writes the pending edits and blocks
        // until they are stored.
        editor = pref.edit();
    }

    public void SetLogin(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGED, isLoggedIn);
        // commit changes
        editor.commit();
        // Only some setters log; SetModifySms, SetInterval and SetRenewPeriod write without
        // logging.
        Log.d(TAG, "User login session modified!");
    }

    public void SetID(int UserId){
        editor.putInt(KEY_ID, UserId);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!, ID:" + UserId);
    }

    public void SetName(String UserName){
        editor.putString(KEY_NAME, UserName);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!, Name:" + UserName);
    }

    public void SetCompanyName(String CompanyName){
        editor.putString(KEY_CompanyName, CompanyName);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!, Company Name:" + CompanyName);
    }

    public void SetEmail(String UserEmail){
        editor.putString(KEY_EMAIL, UserEmail);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!, Email:" + UserEmail);
    }

    public void SetModifySms(String ModifySms){
        editor.putString(KEY_ModifySms, ModifySms);
        // commit changes
        editor.commit();
    }

    public void SetInterval(String Interval){
        editor.putString(KEY_Interval, Interval);
        // commit changes
        editor.commit();
    }

    public void SetRenewPeriod(String RenewPeriod){
        editor.putString(KEY_RenewPeriod, RenewPeriod);
        // commit changes
        editor.commit();
    }


    public boolean isLoggedIn(){
        return pref.getBoolean(KEY_IS_LOGGED, false);
    }

    /**
     * Returns 0 until SetID has stored an id.
     */
    public int GetID(){
        return pref.getInt(KEY_ID, 0);
    }

    public String GetName(){
        return pref.getString(KEY_NAME, "");
    }

    public String GetCompanyName(){
        return pref.getString(KEY_CompanyName, "");
    }

    public String GetEmail(){
        return pref.getString(KEY_EMAIL, "");
    }

    public String GetModifySms(){
        return pref.getString(KEY_ModifySms, "");
    }

    /**
     * Defaults to "14", the same fallback SmsCheck uses for its SmsInterval setting, though the
     * two are separate keys in separate preference files.
     */
    public String GetInterval(){
        return pref.getString(KEY_Interval, "14");
    }

    /**
     * Defaults to "2" when no renew period has been stored.
     */
    public String GetRenewPeriod(){
        return pref.getString(KEY_RenewPeriod, "2");
    }

}
