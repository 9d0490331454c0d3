/*
 * Maps one row of the results table, linking a calendar entry, a pilot and a team with the points,
 * qualification and race position for that race. fromCursor reads the seven columns straight
 * through Cursor rather than through the DbTable helpers, and createTable declares the same seven.
 * The attached DbPilot lives only in memory: it is not a column, fromCursor leaves it null, and
 * only setPilot fills it.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

public class DbResult extends DbTable {
    static final String TABLE_NAME = "results";

    static final String KEY_ID = "id";
    static final String KEY_CALENDAR_ID = "calendar_id";
    /**
     * Package-private so that DbRaceResult can read pilot_id from its own cursor.
     */
    static final String KEY_PILOT_ID = "pilot_id";
    static final String KEY_TEAM_ID = "team_id";
    static final String KEY_RACE_POINTS = "race_points";
    static final String KEY_QUALIFICATION = "qualification";
    static final String KEY_RACE_POSITION = "race_position";
    
    /**
     * The same seven keys, in the same order as createTable.
     */
    static final String[] COLUMNS = new String[] {KEY_ID, KEY_CALENDAR_ID, KEY_PILOT_ID, 
        KEY_TEAM_ID, KEY_RACE_POINTS, KEY_QUALIFICATION, KEY_RACE_POSITION};
    
    private int mId;
    private int mCalendarId;
    private int mPilotId;
    private int mTeamId;
    private int mPoints;
    private int mQualification;
    private int mRacePosition;

    /**
     * Not read from or written to the table; getPilot returns null until setPilot is called.
     */
    private DbPilot mPilot;
    
    public DbResult() {
        
    }

    /**
     * Every column is looked up by name, so the cursor must contain all seven. Unlike
     * DbRaceResult, there is no -1 check for a missing column.
     */
    static DbResult fromCursor(Cursor cursor) {
        DbResult result = new DbResult();
        result.mId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        result.mCalendarId = cursor.getInt(cursor.getColumnIndex(KEY_CALENDAR_ID));
        result.mPilotId = cursor.getInt(cursor.getColumnIndex(KEY_PILOT_ID));
        result.mTeamId = cursor.getInt(cursor.getColumnIndex(KEY_TEAM_ID));
        result.mPoints = cursor.getInt(cursor.getColumnIndex(KEY_RACE_POINTS));
        result.mQualification = cursor.getInt(cursor.getColumnIndex(KEY_QUALIFICATION)); 
        result.mRacePosition = cursor.getInt(cursor.getColumnIndex(KEY_RACE_POSITION));
        return result;
    }
    
    public int getId() {
        return mId;
    }

    public int getCalendarId() {
        return mCalendarId;
    }
    
    public int getPilotId() {
        return mPilotId;
    }

    public int getTeamId() {
        return mTeamId;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getQualification() {
        return mQualification;
    }

    public int getRacePosition() {
        return mRacePosition;
    }

    public DbPilot getPilot() {
        return mPilot;
    }
    
    public void setId(int val) {
        mId = val;
    }

    public void setCalendarId(int val) {
        mCalendarId = val;
    }
    
    public void setPilotId(int val) {
        mPilotId = val;
    }

    public void setTeamId(int val) {
        mTeamId = val;
    }

    public void setPoints(int val) {
        mPoints = val;
    }

    public void setQualification(int val) {
        mQualification = val;
    }

    public void setRacePosition(int val) {
        mRacePosition = val;
    }

    public void setPilot(DbPilot val) {
        mPilot = val;
    }

    @Override
    String createTable() {
        // AUTOINCREMENT makes SQLite assign rising ids that are not reused after a row is deleted.
        // The other six columns are plain INTEGER.
        final String query = "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)";
        return String.format(query, TABLE_NAME, KEY_ID, 
            KEY_CALENDAR_ID, KEY_PILOT_ID, KEY_TEAM_ID, KEY_RACE_POINTS, 
            KEY_QUALIFICATION, KEY_RACE_POSITION);
    }

    @Override
    String dropTable() {
        return dropTable(TABLE_NAME);
    }
    
    @Override
    public String toString() {
        // Seven values, printed in COLUMNS order.
        final String s = "[%d],%d, %d, %d, %d, %d, %d";
        return String.format(s, mId, mCalendarId, mPilotId, mTeamId, mPoints,
            mQualification, mRacePosition);
    }
}
