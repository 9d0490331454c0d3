/*
 * Process-wide singleton over one private SharedPreferences file of user settings: selected
 * navigation item and news id, API and news languages, three reminder toggles, a reminder text id,
 * and last share and rate dates. initializeInstance must run before getInstance, which otherwise
 * throws IllegalStateException, and later initializations are ignored. Dates are kept as strings
 * through Date's ISO date-time helpers, and language defaults come from the device locale when
 * nothing is stored.
 */
package com.cyvalia.race.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class Prefs
{
    /**
     * Changing this file name would leave all previously saved settings behind in the old file.
     */
    static public final String PREFS_NAME = "RoalRacePrefsFile";

    // data saved in the settings
    static public final String PREFS_LANGUAGE = "UserCustomLanguage";
    static public final String PREFS_SELECTED_NAV_ITEM = "SelectedNavItem";
    static public final int PREFS_DEFAULT_SELECTED_NAV_ITEM = 0;

    static public final String PREFS_API_LANGUAGE = "ApiLanguage";
    static public final String PREFS_API_NEWS_LANGUAGE = "ApiNewsLanguage";

    static public final String PREFS_REMINDER_TIMEOUT_1_ON = "ReminderTimeout1On";
    static public final String PREFS_REMINDER_TIMEOUT_2_ON = "ReminderTimeout2On";
    static public final String PREFS_REMINDER_TIMEOUT_3_ON = "ReminderTimeout3On";
    static public final String PREFS_REMINDER_TEXT_ID = "ReminderTextId";
    static public final String PREF_REMINDER_LAST_SHARE = "ReminderLastShare";
    static public final String PREF_REMINDER_RATE = "ReminderRate";
    static public final String PREF_RATE_VERSION = "RateVersion";


    static public final String PREFS_SELECTED_NEWS_ID = "news_id";

    /**
     * Read and written only inside the two synchronized static methods, so concurrent first calls
     * create one instance.
     */
    private static Prefs mInstance = null;
    private final SharedPreferences mPrefs;

    private Prefs( Context context ) {
        mPrefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Only the first call creates the instance; its context is used once to open the preferences
     * and is not kept.
     */
    public static synchronized void initializeInstance( Context context ) {
        if ( mInstance == null ) {
            mInstance = new Prefs( context );
        }
    }

    public static synchronized Prefs getInstance() {
        if ( mInstance == null ) {
            throw new IllegalStateException( Prefs.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first." );
        }
        return mInstance;
    }

    public void setSelectedNavItem( int position ) {
        // Every setter uses commit, which writes synchronously and blocks the caller until the
        // file is saved.
        mPrefs.edit().putInt( PREFS_SELECTED_NAV_ITEM, position ).commit();
    }

    public int getSelectedNavItem() {
        return mPrefs.getInt( PREFS_SELECTED_NAV_ITEM, PREFS_DEFAULT_SELECTED_NAV_ITEM );
    }

    /**
     * Maps the device language for display: en and ru pass through, the listed related languages
     * give ru, anything else gives en. Example: kk returns ru and de returns en.
     */
    public String getLocale() {
        String[] langRu = { "az", "hy", "be", "kk", "ky", "ro", "ru", "uk", "tg", "tk", "uz" };
        String[] langEn = { "en", "ru" };
        String defaultLang = "en";

        String localLang = Locale.getDefault().getLanguage().toLowerCase();
        for ( String el : langEn ) {
            if ( el.equals( localLang ) ) {
                return el;
            }
        }

        for ( String el : langRu ) {
            if ( el.equals( localLang ) ) {
                return "ru";
            }
        }

        return defaultLang;
    }

    /**
     * Falls back to en until setApiLocale stores a value.
     */
    public String getApiLocale() {
        String defaultLang = "en";
        return mPrefs.getString( PREFS_API_LANGUAGE, defaultLang );
    }

    /**
     * Same lookup with more groups, checked in the order en, ru, de, es; the first match wins.
     * Example: pt gives es, fr stays fr and ja gives en.
     */
    public String getApiNewsDefaultLocale() {
        String[] langRu = { "az", "hy", "be", "kk", "ky", "ro", "ru", "uk", "tg", "tk", "uz" };
        String[] langDe = { "de", "at" };
        String[] langEs = { "es", "pt", "br", "ar" };
        String[] langEn = { "en", "ru", "it", "fr" };
        String defaultLang = "en";

        String localLang = Locale.getDefault().getLanguage().toLowerCase();
        for ( String el : langEn ) {
            if ( el.equals( localLang ) ) {
                return el;
            }
        }

        for ( String el : langRu ) {
            if ( el.equals( localLang ) ) {
                return "ru";
            }
        }

        for ( String el : langDe ) {
            if ( el.equals( localLang ) ) {
                return "de";
            }
        }

        for ( String el : langEs ) {
            if ( el.equals( localLang ) ) {
                return "es";
            }
        }

        return defaultLang;
    }

    public void setApiNewsLocale( String langs ) {
        mPrefs.edit().putString( PREFS_API_NEWS_LANGUAGE, langs ).commit();
    }

    public void setApiLocale( String lang ) {
        mPrefs.edit().putString( PREFS_API_LANGUAGE, lang ).commit();
    }

    /**
     * On first use the derived default is saved, so later device locale changes have no effect
     * until setApiNewsLocale is called. The stored value is semicolon-separated, e.g. de;en gives
     * [de, en] and a single code gives a one-element array.
     */
    public String[] getNewsApiLocale() {
        String langs = mPrefs.getString( PREFS_API_NEWS_LANGUAGE, null );
        if ( langs == null ) {
            langs = getApiNewsDefaultLocale();

            setApiNewsLocale( langs );
        }
        return langs.split( ";" );
    }

    /**
     * All three toggles default to on when never set, so for a race over a week away Alarm picks
     * the one-week reminder first.
     */
    public boolean isRemindTimeout1On() {
        return mPrefs.getBoolean( PREFS_REMINDER_TIMEOUT_1_ON, true );
    }

    public boolean isRemindTimeout2On() {
        return mPrefs.getBoolean( PREFS_REMINDER_TIMEOUT_2_ON, true );
    }

    public boolean isRemindTimeout3On() {
        return mPrefs.getBoolean( PREFS_REMINDER_TIMEOUT_3_ON, true );
    }

    public int getRemindTextId() {
        return mPrefs.getInt( PREFS_REMINDER_TEXT_ID, 0 );
    }

    public void setRemindTimeout1On( boolean status ) {
        Logger.debug( "set timeout 1 to " + status );
        mPrefs.edit().putBoolean( PREFS_REMINDER_TIMEOUT_1_ON, status ).commit();
    }

    public void setRemindTimeout2On( boolean status ) {
        Logger.debug( "set timeout 2 to " + status );
        mPrefs.edit().putBoolean( PREFS_REMINDER_TIMEOUT_2_ON, status ).commit();
    }

    public void setRemindTimeout3On( boolean status ) {
        Logger.debug( "set timeout 3 to " + status );
        mPrefs.edit().putBoolean( PREFS_REMINDER_TIMEOUT_3_ON, status ).commit();
    }

    /**
     * Writes all three toggles in one commit so they change together.
     */
    public void setRemindTimeoutOn( boolean status1, boolean status2, boolean status3 ) {
        mPrefs.edit()
              .putBoolean( PREFS_REMINDER_TIMEOUT_1_ON, status1 )
              .putBoolean( PREFS_REMINDER_TIMEOUT_2_ON, status2 )
              .putBoolean( PREFS_REMINDER_TIMEOUT_3_ON, status3 )
              .commit();
    }

    public void setRemindTextId( int textId ) {
        mPrefs.edit().putInt( PREFS_REMINDER_TEXT_ID, textId ).commit();
    }

    public int getSelectedNewsId() {
        return mPrefs.getInt( PREFS_SELECTED_NEWS_ID, 0 );
    }

    public void setSelectedNewsId( int position ) {
        Logger.debug( "set position to " + position );
        mPrefs.edit().putInt( PREFS_SELECTED_NEWS_ID, position ).commit();
    }

    /**
     * Null when no date was stored or the stored text fails to parse, as Date.fromIsoDateTime
     * returns null for both.
     */
    public java.util.Date getRemindShareAppDate() {
        String date = mPrefs.getString( PREF_REMINDER_LAST_SHARE, null );
        return Date.fromIsoDateTime( date );
    }

    public void setRemindShareDateAt( java.util.Date date ) {
        // A null date becomes a null string, and putString with null removes the key, so the
        // getter then returns null.
        mPrefs.edit().putString( PREF_REMINDER_LAST_SHARE, Date.toIsoDateTime( date ) ).commit();
    }

    public java.util.Date getRateAppDate() {
        // Same null handling as getRemindShareAppDate.
        String date = mPrefs.getString( PREF_REMINDER_RATE, null );
        return Date.fromIsoDateTime( date );
    }

    public void setRemindRateDateAt( java.util.Date date ) {
        mPrefs.edit().putString( PREF_REMINDER_RATE, Date.toIsoDateTime( date ) ).commit();
    }

    public void setRateVersionApp( int version )
    {
        mPrefs.edit().putInt( PREF_RATE_VERSION, version ).commit();
    }

    public int getRateVersionApp()
    {
        return mPrefs.getInt(PREF_RATE_VERSION, 0 );
    }
}
