/*
 * Converts between java.util.Date and the app's text date forms: RSS, ISO-style date and
 * date-time, day.month.year calendar, pilot birthday and a long English form. Public methods pass
 * a format constant to the private from or to; parsing returns null for null, empty or unparseable
 * text and formatting returns null for a null date.
 */
package com.cyvalia.race.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Date {

    static public final String FORMAT_RSS_DATE_TIME =   "EEE, dd MMM yyyy HH:mm:ss Z";
    static public final String FORMAT_ISO_DATE_TIME =   "yyyy-MM-dd HH:mm:ss";
    static public final String FORMAT_ISO_DATE_TIME_GMT = "yyyy-MM-dd HH:mm:ss Z";
    static public final String FORMAT_ISO_DATE =        "yyyy-MM-dd";
    static public final String FORMAT_CALENDAR_DATE =   "dd.MM.yyyy";
    static public final String FORMAT_CALENDAR_DATE_TIME = "dd.MM.yyyy HH:mm";
    static public final String FORMAT_INIT_API =        "EEEE dd 'of' MMMM yyyy hh:mm:ss a Z";
    static public final String FORMAT_PILOT_BIRTHDAY = "d.MM.yyyy";

    static public java.util.Date fromIsoDateTimeWithGmt( String date )
    {
        return from( date, FORMAT_ISO_DATE_TIME_GMT );
    }

    static public java.util.Date fromIsoDate( String date )
    {
        return from( date, FORMAT_ISO_DATE );
    }

    static public java.util.Date fromCalendarDate( String date )
    {
        return from( date, FORMAT_CALENDAR_DATE );
    }

    static public java.util.Date fromRssDateTime( String date )
    {
        return from(date, FORMAT_RSS_DATE_TIME);
    }

    static public java.util.Date fromInitApi( String date )
    {
        java.util.Date dateObj = null;
        // A null string is passed through as null without splitting.
        if( date != null ) {
            String[] el = date.split(" ");
            // The second space-separated token is a day with a two-letter ordinal suffix, which
            // SimpleDateFormat cannot parse, so its last two characters are cut.
            el[1] = el[1].substring(0, el[1].length() - 2); // 27th to 27
            // No zone is given, so a fixed GMT+02:00 is appended to feed the trailing Z in
            // FORMAT_INIT_API.
            date = TextUtils.join(" ", el) + " GMT+02:00";

            dateObj = from(date, FORMAT_INIT_API);
        }

        return dateObj;
    }

    static public java.util.Date fromPilotBirthdayDate( String date )
    {
        return from( date, FORMAT_PILOT_BIRTHDAY );
    }

    static public java.util.Date fromIsoDateTime( String date )
    {
        return from( date, FORMAT_ISO_DATE_TIME );
    }

    static private java.util.Date from( String date, String format )
    {
        java.util.Date dateObj = null;
        if( date != null && !TextUtils.isEmpty(date)) {
            try {
                // A fixed US English locale keeps day and month names such as Mon or March
                // parseable whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat( format, new Locale("en", "US") );
                // Trimming lets padded input parse; parse errors are logged and leave the result
                // null.
                dateObj = sdf.parse( date.trim() );
            } catch( ParseException e ) {
                Logger.error( "Fail parse " + e );
            }
        }

        return dateObj;
    }

    static public String toIsoDate( java.util.Date date )
    {
        return to( date, FORMAT_ISO_DATE );
    }

    static public String toIsoDateTime( java.util.Date date )
    {
        return to( date, FORMAT_ISO_DATE_TIME );
    }

    static public String toCalendarDate( java.util.Date date )
    {
        return to( date, FORMAT_CALENDAR_DATE );
    }

    static public String toCalendarDateTime( java.util.Date date )
    {
        return to( date, FORMAT_CALENDAR_DATE_TIME );
    }

    static public String toPilotBirthdayDate( java.util.Date date )
    {
        return to( date, FORMAT_PILOT_BIRTHDAY );
    }

    static private String to( java.util.Date date, String format )
    {
        String dateStr = null;
        if( date != null ) {
            // Formatting uses the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat( format );
            dateStr = sdf.format( date );
        }

        return dateStr;
    }
}
