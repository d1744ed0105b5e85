/*
 * Persists small app settings in one private SharedPreferences file: the last location timestamp,
 * the open conversation id, search filter values, a notification mode and the latest announced app
 * version. Each setter opens an editor and calls apply(), so the in-memory value changes at once
 * and the disk write happens in the background; getters supply a fixed default when a key was
 * never written.
 */
package com.evrevio.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrevio.model.Filter;
import com.evrevio.model.NotifPrefs;

public class SharedPrefManager {

    private static final String SEARCH_PREF = "search_pref";
    private static final String LAST_TIME_LOCATED = "last_time_located";
    private static final String OPEN_CONV = "openonvJid";
    private static final String FILTER_HEY_MODE = "filter_hey_mode";
    private static final String FILTER_SEX_MODE = "filterSexMode";
    private static final String FILTER_MIN_AGE = "filterMinAge";
    private static final String FILTER_MAX_AGE = "filterMaxAge";
    private static final String NOTIF_MODE = "notifMode";
    private static final String APP_NEEDS_UPDATE = "app_needs_update";

    private final SharedPreferences mEvrevioPref;

    public SharedPrefManager(Context mContext) {
        // Every instance opens the same named file, so instances built from any Context read and
        // write the same shared values.
        mEvrevioPref = mContext.getSharedPreferences( SEARCH_PREF , Context.MODE_PRIVATE);

    }

    public void updateLastTimeLocated( long mSystemTime ) {
        SharedPreferences.Editor mEditor = mEvrevioPref.edit();
        mEditor.putLong(LAST_TIME_LOCATED, mSystemTime);
        mEditor.apply();
    }

    public long getLastTimeLocated() {
        return mEvrevioPref.getLong(LAST_TIME_LOCATED, 0);
    }

    public void setOpenConJid( String mConJid ) {
        SharedPreferences.Editor mEditor = mEvrevioPref.edit();
        mEditor.putString(OPEN_CONV, mConJid);
        mEditor.apply();
    }

    public String getOpenConvJid() {
        return mEvrevioPref.getString( OPEN_CONV, "");
    }

    /**
     * Reads the same key that saveFilterData writes for mHeyMode, with the same -1 default used
     * when no filter was ever saved.
     */
    public int getHeyFilterMode( ) {
        return mEvrevioPref.getInt(FILTER_HEY_MODE, -1);
    }

    public void saveFilterData( Filter mFilterAux ) {

        SharedPreferences.Editor mEditor = mEvrevioPref.edit();
        mEditor.putInt( FILTER_HEY_MODE, mFilterAux.mHeyMode);
        mEditor.putInt( FILTER_SEX_MODE, mFilterAux.mSexMode);
        mEditor.putInt( FILTER_MIN_AGE, mFilterAux.mMinAge);
        mEditor.putInt( FILTER_MAX_AGE, mFilterAux.mMaxAge);
        mEditor.apply();

    }

    /**
     * Each field falls back to -1 on its own, so a Filter that was never saved comes back with all
     * four fields at -1.
     */
    public Filter getFilterData() {

        Filter mFilterAux = new Filter();

        mFilterAux.mHeyMode = mEvrevioPref.getInt( FILTER_HEY_MODE, -1 );
        mFilterAux.mSexMode = mEvrevioPref.getInt( FILTER_SEX_MODE, -1);
        mFilterAux.mMinAge = mEvrevioPref.getInt( FILTER_MIN_AGE, -1);
        mFilterAux.mMaxAge = mEvrevioPref.getInt( FILTER_MAX_AGE, -1);

        return mFilterAux;

    }

    public void saveNotifPrefs( NotifPrefs mNotifPrefsAux ) {

        SharedPreferences.Editor mEditor = mEvrevioPref.edit();
        mEditor.putInt( NOTIF_MODE, mNotifPrefsAux.mNotifMode);
        mEditor.apply();

    }

    public NotifPrefs getNotifPrefs() {

        NotifPrefs mNotifPrefsAux = new NotifPrefs();

        // Defaults to 0 when saveNotifPrefs has never run.
        mNotifPrefsAux.mNotifMode = mEvrevioPref.getInt( NOTIF_MODE, 0 );

        return mNotifPrefsAux;

    }

    /**
     * Returns the caller's own version when nothing was stored, so comparing the result with
     * currentVer finds them equal until setLastVer saves a different value.
     */
    public String getLastVer(String currentVer) {
        return mEvrevioPref.getString( APP_NEEDS_UPDATE, currentVer );
    }

    public void setLastVer(String new_ver) {
        SharedPreferences.Editor mEditor = mEvrevioPref.edit();
        mEditor.putString(APP_NEEDS_UPDATE, new_ver);
        mEditor.apply();
    }
}
