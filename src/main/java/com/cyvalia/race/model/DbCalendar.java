/*
 * Maps one row of the calendars table to an object and back to SQL. fromCursor copies a cursor row
 * into the fields through the inherited getInt, getString and getDate helpers. createTable builds
 * the CREATE TABLE statement from the same KEY_ constants, and dropTable passes the table name to
 * the base class. The setters let callers fill an instance by hand, and getRaceStartDt turns the
 * stored race start text into a Date.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

import java.util.Date;

public class DbCalendar extends DbTable {

    /**
     * Values for mState. The shown code only ever assigns FEATURE, but the field is
     * package-private, so other classes in this package can set the other two.
     */
    public static final int PREVIOUS = 1;
    public static final int NEXT = 2;
    public static final int FEATURE = 3;

    /**
     * Used by both createTable and dropTable, so a rename here changes both statements.
     */
    public static final String TABLE_NAME = "calendars";

    public static final String KEY_ID = "id";
    public static final String KEY_RACE_COUNTRY = "race_country";
    public static final String KEY_RACE_CITY = "race_city";
    public static final String KEY_PERIOD_START_DT = "period_start";
    public static final String KEY_PERIOD_END_DT = "date_end";
    public static final String KEY_RACE_START_DTS = "race_start_dts";
    public static final String KEY_FLAG_HTTP = "flag_http";
    public static final String KEY_FLAG_FILE = "flag_file";
    public static final String KEY_TRACK_NAME = "track_name";
    public static final String KEY_TRACK_LENGTH = "track_length";
    public static final String KEY_LAPS_COUNT = "laps_count";
    public static final String KEY_TRACK_IMAGE_HTTP = "track_img_http";
    public static final String KEY_TRACK_IMAGE_FILE = "track_img_file";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_DATE_TIME = "date_time";
    public static final String KEY_CIRCUIT_NAME = "circuit_name";
    public static final String KEY_CIRCUIT_IMAGE = "circuit_image";
    public static final String KEY_CIRCUIT_LEN = "circuit_length";
    public static final String KEY_CIRCUIT_COUNT = "circuit_count";

    /**
     * Lists all 19 columns in the same order that createTable declares them; keep the two in step
     * when a column is added or moved.
     */
    static final String[] COLUMNS = new String[]{
            KEY_ID,
            KEY_RACE_COUNTRY,
            KEY_RACE_CITY,
            KEY_PERIOD_START_DT,
            KEY_PERIOD_END_DT,
            KEY_RACE_START_DTS,
            KEY_FLAG_HTTP,
            KEY_FLAG_FILE,
            KEY_TRACK_NAME,
            KEY_TRACK_LENGTH,
            KEY_LAPS_COUNT,
            KEY_TRACK_IMAGE_HTTP,
            KEY_TRACK_IMAGE_FILE,
            KEY_COUNTRY,
            KEY_DATE_TIME,
            KEY_CIRCUIT_NAME,
            KEY_CIRCUIT_IMAGE,
            KEY_CIRCUIT_LEN,
            KEY_CIRCUIT_COUNT};

    int mId;
    /**
     * mNum is not a table column. fromCursor never sets it, so it stays 0 until setNum is called.
     */
    int mNum;
    String mRaceCountry;
    String mRaceCity;
    Date mPeriodStartDt;
    Date mPeriodEndDt;
    /**
     * The race start is kept as text; getRaceStartDt parses it on demand instead of holding a
     * second Date field.
     */
    String mRaceStartDts;
    String mFlagHttp;
    String mFlagFile;
    String mTrackName;
    int mTrackLength;
    int mLapsCount;
    String mTrackImageHttp;
    String mTrackImageFile;
    
    /**
     * Starts as FEATURE, and fromCursor sets it again explicitly. No setter in this class changes
     * it, so getState returns FEATURE unless package code assigns the field directly.
     */
    int mState = FEATURE;

    public DbCalendar() {
        
    }

    /**
     * Each value is looked up by column name through the inherited helpers, so the cursor's column
     * order does not matter. Only the first 13 keys are read, and mNum is left at 0.
     */
    static DbCalendar fromCursor(Cursor cursor) {
        DbCalendar calendar = new DbCalendar();
        calendar.mId = getInt(cursor, KEY_ID);
        calendar.mRaceCountry = getString(cursor, KEY_RACE_COUNTRY);
        calendar.mRaceCity = getString(cursor, KEY_RACE_CITY);
        calendar.mPeriodStartDt = getDate(cursor, KEY_PERIOD_START_DT);
        calendar.mPeriodEndDt = getDate(cursor, KEY_PERIOD_END_DT);
        calendar.mRaceStartDts = getString(cursor, KEY_RACE_START_DTS);
        calendar.mFlagHttp = getString(cursor, KEY_FLAG_HTTP);
        calendar.mFlagFile = getString(cursor, KEY_FLAG_FILE);
        calendar.mTrackName = getString(cursor, KEY_TRACK_NAME);
        calendar.mTrackLength = getInt(cursor, KEY_TRACK_LENGTH);
        calendar.mLapsCount = getInt(cursor, KEY_LAPS_COUNT);
        calendar.mTrackImageHttp = getString(cursor, KEY_TRACK_IMAGE_HTTP);
        calendar.mTrackImageFile = getString(cursor, KEY_TRACK_IMAGE_FILE);
        calendar.mState = FEATURE;
        return calendar;
    }

    public int getId() {
        return mId;
    }

    public int getNum() {
        return mNum;
    }
    
    public String getRaceCountry() {
        return mRaceCountry;
    }

    public String getRaceCity() {
        return mRaceCity;
    }

    public Date getPeriodStartDt() {
        return mPeriodStartDt;
    }

    public Date getPeriodEndDt() {
        return mPeriodEndDt;
    }

    public String getRaceStartDts() {
        return mRaceStartDts;
    }

    /**
     * The util Date class is named in full because java.util.Date is imported under the same
     * simple name. Nothing is cached, so every call parses mRaceStartDts again.
     */
    public Date getRaceStartDt() {
        return com.cyvalia.race.util.Date.fromIsoDateTimeWithGmt(mRaceStartDts);
    }
    
    public String getFlagHttp() {
        return mFlagHttp;
    }

    public String getFlagFile() {
        return mFlagFile;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public int getTrackLength() {
        return mTrackLength;
    }

    public int getLapsCount() {
        return mLapsCount;
    }

    public String getTrackImageHttp() {
        return mTrackImageHttp;
    }

    public String getTrackImageFile() {
        return mTrackImageFile;
    }

    public int getState() {
        return mState;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setNum(int num) {
        mNum = num;
    }

    public void setRaceCountry(String val) {
        mRaceCountry = val;
    }
    
    public void setRaceCity(String val) {
        mRaceCity = val;
    }
    
    public void setPeriodStartDt(Date val) {
        mPeriodStartDt = val;
    }
    
    public void setPeriodEndDt(Date val) {
        mPeriodEndDt = val;
    }

    public void setRaceStartDts(String val) {
        mRaceStartDts = val;
    }

    public void setFlagHttp(String val) {
        mFlagHttp = val;
    }
    
    public void setFlagFile(String val) {
        mFlagFile = val;
    }

    public void setTrackName(String val) {
        mTrackName = val;
    }

    public void setTrackLength(int val) {
        mTrackLength = val;
    }

    public void setLapsCount(int val) {
        mLapsCount = val;
    }

    public void setTrackImageHttp(String val) {
        mTrackImageHttp = val;
    }

    public void setTrackImageFile(String val) {
        mTrackImageFile = val;
    }
    
    @Override
    String createTable() {
        // The template holds 20 placeholders: the table name, then 19 columns in COLUMNS order.
        // Types pair with columns by position, so track_length and laps_count (the tenth and
        // eleventh columns) get INTEGER, and every column after track_img_file gets TEXT. Adding a
        // column means editing the template and the argument list at the same position.
        final String query = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s TEXT, "
                + "%s TEXT, %s DATE, %s DATE, %s TEXT, "
                + "%s TEXT, %s TEXT, %s TEXT, %s INTEGER, "
                + "%s INTEGER, %s TEXT, %s TEXT, %s TEXT, "
                + "%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)";

        return String.format(query, TABLE_NAME,
                KEY_ID, KEY_RACE_COUNTRY, KEY_RACE_CITY, KEY_PERIOD_START_DT, KEY_PERIOD_END_DT,
                KEY_RACE_START_DTS, KEY_FLAG_HTTP, KEY_FLAG_FILE, KEY_TRACK_NAME, KEY_TRACK_LENGTH,
                KEY_LAPS_COUNT, KEY_TRACK_IMAGE_HTTP, KEY_TRACK_IMAGE_FILE,
                KEY_COUNTRY, KEY_DATE_TIME, KEY_CIRCUIT_NAME, KEY_CIRCUIT_IMAGE, KEY_CIRCUIT_LEN, KEY_CIRCUIT_COUNT);
    }
    
    @Override
    String dropTable() {
        return dropTable(TABLE_NAME);
    }
    
    @Override
    public String toString() {
        // Prints 13 fields in table order up to the track image file, with mTrackLength and
        // mLapsCount filling the two %d slots; mNum and mState are not printed.
        final String s = "[%d], %s, %s, %s, %s, %s, %s, %s, %s, %d, %d, %s, %s";
        return String.format(s, mId, mRaceCountry, mRaceCity, mPeriodStartDt, mPeriodEndDt, mRaceStartDts,
                mFlagHttp, mFlagFile, mTrackName, mTrackLength, mLapsCount, mTrackImageHttp, mTrackImageFile);
    }
}
