/*
 * Models a pilot row of the pilots table together with standings data. fromCursor copies the eight
 * table columns and also reads points, position and team_name, which createTable does not declare,
 * so those three must come from whatever query built the cursor. The birthday is held as a Date:
 * setBirthday parses it from text, and the two string getters format it back out. The KEY_
 * constants are package-private so other model classes, such as DbRaceResult, can name the same
 * columns.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

import java.util.Date;

public class DbPilot extends DbTable {
    static final String TABLE_NAME = "pilots";

    static final String KEY_ID = "id";
    static final String KEY_TEAM_ID = "team_id";
    static final String KEY_BIRTHDAY = "birthday";
    static final String KEY_COUNTRY = "country";
    static final String KEY_DEBUT = "debut";
    static final String KEY_NAME = "name";
    static final String KEY_PHOTO_HTTP = "photo_http";
    static final String KEY_PHOTO_FILE = "photo_file";
    /**
     * points, position and team_name are read by fromCursor and DbRaceResult, but they are not in
     * COLUMNS or in the created table.
     */
    static final String KEY_POINTS = "points";
    static final String KEY_POSITION = "position";
    static final String KEY_TEAM_NAME = "team_name";

    /**
     * Eight entries, in the same order as createTable.
     */
    static final String[] COLUMNS = new String[] {KEY_ID, KEY_TEAM_ID, 
        KEY_BIRTHDAY, KEY_COUNTRY, KEY_DEBUT,KEY_NAME, KEY_PHOTO_HTTP, KEY_PHOTO_FILE};

    int mId;
    Date mBirthday;
    String mCountry;
    String mDebut;
    String mName;
    String mPhotoHttp;
    String mPhotoFile;
    int mTeamId;
    int mTotalPoints;
    int mPosition;
    String mTeamName;

    public DbPilot() {
        
    }

    /**
     * Every value is looked up by name. points, position and team_name are also taken from the
     * cursor, so a plain query over COLUMNS does not supply them.
     */
    static DbPilot fromCursor(Cursor cursor) {
        DbPilot pilot = new DbPilot();
        pilot.mId = getInt(cursor, KEY_ID);
        pilot.mTeamId = getInt(cursor, KEY_TEAM_ID);
        pilot.mBirthday = getDate(cursor, KEY_BIRTHDAY);
        pilot.mCountry = getString(cursor, KEY_COUNTRY);
        pilot.mDebut = getString(cursor, KEY_DEBUT);
        pilot.mName = getString(cursor, KEY_NAME);
        pilot.mPhotoHttp = getString(cursor, KEY_PHOTO_HTTP);
        pilot.mPhotoFile = getString(cursor, KEY_PHOTO_FILE);
        pilot.mTotalPoints = getInt(cursor, KEY_POINTS);
        pilot.mPosition = getInt(cursor, KEY_POSITION);
        pilot.mTeamName = getString(cursor, KEY_TEAM_NAME);
        return pilot;
    }

    public int getId() {
        return mId;
    }

    public Date getBirthdayDt() {
        return mBirthday;
    }
    
    /**
     * Both string forms are derived from mBirthday when called, so they reflect any later
     * setBirthday.
     */
    public String getBirthdayDts() {
        return com.cyvalia.race.util.Date.toPilotBirthdayDate(mBirthday);
    }
    
    public String getIsoBirthdayDts() {
        return com.cyvalia.race.util.Date.toIsoDate(mBirthday);
    }
    
    public String getCountry() {
        return mCountry;
    }

    public String getDebut() {
        return mDebut;
    }

    public String getName() {
        return mName;
    }

    public String getPhotoHttp() {
        return mPhotoHttp;
    }

    public int getTeamId() {
        return mTeamId;
    }

    public String getPhotoFile() {
        return mPhotoFile;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getTotalPoints() {
        return mTotalPoints;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Unlike the other setters, this one takes text and parses it, so the string must be in the
     * form fromPilotBirthdayDate reads; getBirthdayDts returns that same form.
     */
    public void setBirthday(String val) {
        mBirthday = com.cyvalia.race.util.Date.fromPilotBirthdayDate(val);
    }

    public void setCountry(String val) {
        mCountry = val;
    }
    
    public void setDebut(String val) {
        mDebut = val;
    }

    public void setName(String val) {
        mName = val;
    }
    
    public void setPhotoHttp(String val) {
        mPhotoHttp = val;
    }

    public void setTeamId(int val) {
        mTeamId = val;
    }
    
    public void setPhotoFile(String val) {
        mPhotoFile = val;
    }
    
    public void setTotalPoints(int val) {
        mTotalPoints = val;
    }

    public void setPosition(int val) {
        mPosition = val;
    }

    public void setTeamName(String val) {
        mTeamName = val;
    }
    
    @Override
    String createTable() {
        // Eight columns: id is the primary key, team_id is INTEGER, birthday is DATE, and the
        // remaining five are TEXT.
        final String query = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s INTEGER, "
                + "%s DATE, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)";
        
        return String.format(query, TABLE_NAME, 
                KEY_ID, KEY_TEAM_ID, KEY_BIRTHDAY, KEY_COUNTRY, KEY_DEBUT, 
                KEY_NAME, KEY_PHOTO_HTTP, KEY_PHOTO_FILE);
    }
    
    @Override
    String dropTable() {
        return dropTable(TABLE_NAME);
    }
    
    @Override
    public String toString() {
        // Seven fields, with the id and team id filling the two %d slots; the standings fields and
        // photo file are not printed.
        final String s = "[%d], %d, %s, %s, %s, %s, %s";
        return String.format(s, mId, mTeamId, mBirthday, mCountry, 
                mDebut, mName, mPhotoHttp);
    }
}
