/*
 * Keeps the user ID and a contact-from string in one shared profile that is saved to and loaded
 * from the private SharedPreferences file "Slunc". Load always creates a fresh shared instance and
 * fills it from the keys "id" and "contactFrom", using empty strings when a key is missing.
 * GetUserProfile returns that instance, which is null before Load and after Destroy.
 */
package com.calnozo.slunc;

import android.app.Activity;
import android.content.SharedPreferences;

public class UserProfile {
    /**
     * Shared profile set by Load and cleared by Destroy.
     */
    public static  UserProfile    s_UserProfile = null;
    public static final String    PREFS_NAME = "Slunc";

    String sid;
    String sContactFrom;
    UserProfile() {
        sid = "";
        sContactFrom = "";
    }
    boolean Set(String _sid) {
        sid = _sid;
        return true;
    }
    boolean SetContactFrom(String _sContactFrom) {
        sContactFrom = _sContactFrom;
        return true;
    }
    /**
     * Writes both fields under the same keys Load reads; commit writes synchronously on the
     * calling thread.
     */
    void Save(Activity _this) {
        SharedPreferences settings = _this.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("id", sid);
                editor.putString("contactFrom", sContactFrom);
                editor.commit();
            }
        }
    }
    /**
     * Each call replaces the shared profile, so a reference taken before the call no longer sees
     * later changes.
     */
    static UserProfile Load(Activity _this) {
        s_UserProfile = new UserProfile();

        SharedPreferences settings = _this.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (settings != null) {
            String sid = settings.getString("id", "");
            String sContactFrom = settings.getString("contactFrom", "");

            s_UserProfile.Set(sid);
            s_UserProfile.SetContactFrom(sContactFrom);
        }

        return s_UserProfile;
    }
    static void Destroy() {
        s_UserProfile = null;
    }
    String getSid(){ return sid; }
    String getsContactFrom(){ return sContactFrom; }
    static UserProfile GetUserProfile() {
        return s_UserProfile;
    }
}
