/*
 * Represents one line of a race result listing, built only from a query cursor; it has no table of
 * its own and does not extend DbTable. It borrows column names from DbResult and DbPilot, expects
 * a column named pilot_name, and shortens that name for display in getPilotName.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

public class DbRaceResult {
    private int mPilotId;
    private int mPosition;
    private String mPilotName;
    private String mTeamName;
    private int mPoints;
    
    public static DbRaceResult fromCursor(Cursor cursor) {
        DbRaceResult result = new DbRaceResult();
        result.mPilotId = cursor.getInt(cursor.getColumnIndex(DbResult.KEY_PILOT_ID));
        // Cursor.getColumnIndex returns -1 for an absent column, so position and points are
        // optional and stay 0 when the query omits them. The pilot id, name and team are read
        // without this check.
        if (cursor.getColumnIndex(DbPilot.KEY_POSITION) != -1)
            result.mPosition = cursor.getInt(cursor.getColumnIndex(DbPilot.KEY_POSITION));
        result.mPilotName = cursor.getString(cursor.getColumnIndex("pilot_name"));
        result.mTeamName = cursor.getString(cursor.getColumnIndex(DbPilot.KEY_TEAM_NAME));
        if (cursor.getColumnIndex(DbPilot.KEY_POINTS) != -1)
            result.mPoints = cursor.getInt(cursor.getColumnIndex(DbPilot.KEY_POINTS));
        return result;
    }
    
    public int getPilotId() {
        return mPilotId;
    }

    public int getPosition() {
        return mPosition;
    }

    // Shortens "First Last" to "F. Last"
    public String getPilotName() {
        String pilotName = mPilotName;
        if (pilotName != null) {
            // Splits on single spaces and uses only the first two words. A null name, or one of a
            // single word, is returned as it is.
            String[] split = pilotName.split(" ");
            // For example, "Ann Marie Lee" gives "A. Marie". An empty string splits into one
            // element and is returned empty.
            if (split.length > 1)
                pilotName = split[0].charAt(0) + ". " + split[1];
        }
        return pilotName;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPilotId(int val) {
        mPilotId = val;
    }
    public void setPosition(int val) {
        mPosition = val;
    }

    public void setPilotName(String val) {
        mPilotName = val;
    }

    public void setTeamName(String val) {
        mTeamName = val;
    }

    public void setPoints(int val) {
        mPoints = val;
    }
    
    @Override
    public String toString() {
        // The position comes first, ahead of the pilot id.
        String s = "[%d] %d %s %s %d";
        return String.format(s, mPosition, mPilotId, mPilotName, mTeamName, 
                mPoints);
    }
}
