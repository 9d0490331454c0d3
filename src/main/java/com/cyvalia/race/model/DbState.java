/*
 * Holds one row of the states table: when pilots, teams, calendar and results were last refreshed
 * locally, and the server's last init time. fromCursor fills an instance from a query cursor
 * through DbTable's column readers. The need... methods compare each local timestamp with the
 * server one to decide whether that data set must be reloaded. createTable and dropTable give the
 * SQL for the table whose column names the KEY constants define.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

import java.util.Date;

public class DbState extends DbTable {

	static final String KEY_ID = "id";
	static final String KEY_PILOT_LAST_UPDATE_DTS = "pilot_last_update_dts";
	static final String KEY_TEAM_LAST_UPDATE_DTS = "team_last_update_dts";
	static final String KEY_CALENDAR_LAST_UPDATE_DTS = "calendar_last_update_dts";
	static final String KEY_RESULT_LAST_UPDATE_DTS = "result_last_update_dts";
	static final String KEY_SERVER_LAST_INIT_DTS = "server_last_init_dts";

	static final String TABLE_NAME = "states";

	/**
	 * Lists the columns in the same order createTable declares them, so a new column has to be
	 * added here, in createTable and in fromCursor together.
	 */
	static final String[] COLUMNS = { KEY_ID, KEY_PILOT_LAST_UPDATE_DTS,
			KEY_TEAM_LAST_UPDATE_DTS, KEY_CALENDAR_LAST_UPDATE_DTS,
			KEY_RESULT_LAST_UPDATE_DTS, KEY_SERVER_LAST_INIT_DTS };

	private int mId;
	private Date mPilotLastUpdateDt;
	private Date mTeamLastUpdateDt;
	private Date mCalendarLastUpdateDt;
	private Date mResultLastUpdateDt;
	/**
	 * Read from the server_last_init_dts column; every needUpdate check compares its own local
	 * date against this one.
	 */
	private Date mServerLastUpdateDt;

	/**
	 * A column missing from the cursor leaves a default: id 0 and null dates. A null date makes
	 * the matching needUpdate check return true.
	 */
	static DbState fromCursor(Cursor cursor) {

		DbState s = new DbState();
		s.mId = getInt(cursor, KEY_ID);
		s.mPilotLastUpdateDt = getDateTime(cursor, KEY_PILOT_LAST_UPDATE_DTS);
		s.mTeamLastUpdateDt = getDateTime(cursor, KEY_TEAM_LAST_UPDATE_DTS);
		s.mCalendarLastUpdateDt = getDateTime(cursor,
				KEY_CALENDAR_LAST_UPDATE_DTS);
		s.mResultLastUpdateDt = getDateTime(cursor,
				KEY_RESULT_LAST_UPDATE_DTS);
		s.mServerLastUpdateDt = getDateTime(cursor, KEY_SERVER_LAST_INIT_DTS);
		return s;
	}

	public int getId() {
		return mId;
	}

	public Date getPilotLastUpdateDt() {
		return mPilotLastUpdateDt;
	}

	/**
	 * Each ...Dts getter returns the matching Date as an ISO date-time string, the text form that
	 * getDateTime parses when reading a row.
	 */
	public String getPilotLastUpdateDts() {
		return com.cyvalia.race.util.Date.toIsoDateTime(mPilotLastUpdateDt);
	}

	public Date getTeamLastUpdateDt() {
		return mTeamLastUpdateDt;
	}

	public String getTeamLastUpdateDts() {
		return com.cyvalia.race.util.Date.toIsoDateTime(mTeamLastUpdateDt);
	}

	public Date getCalendarLastUpdateDt() {
		return mCalendarLastUpdateDt;
	}

	public String getCalendarLastUpdateDts() {
		return com.cyvalia.race.util.Date.toIsoDateTime(mCalendarLastUpdateDt);
	}
	public Date getResultLastUpdateDt() {
		return mResultLastUpdateDt;
	}

	public String getResultLastUpdateDts() {
		return com.cyvalia.race.util.Date.toIsoDateTime(mResultLastUpdateDt);
	}

	public Date getServerLastUpdateDt() {
		return mServerLastUpdateDt;
	}

	public String getServerLastUpdateDts() {
		return com.cyvalia.race.util.Date.toIsoDateTime(mServerLastUpdateDt);
	}

	public void setId(int id) {
		mId = id;
	}

	public void setPilotLastUpdateDt(Date pilotLastUpdateDt) {
		mPilotLastUpdateDt = pilotLastUpdateDt;
	}

	public void setTeamLastUpdateDt(Date teamLastUpdateDt) {
		mTeamLastUpdateDt = teamLastUpdateDt;
	}

	public void setCalendarLastUpdateDt(Date calendarLastUpdateDt) {
		mCalendarLastUpdateDt = calendarLastUpdateDt;
	}
	public void setResultLastUpdateDt(Date resultLastUpdateDt) {
		mResultLastUpdateDt = resultLastUpdateDt;
	}

	public void setServerLastUpdateDt(Date serverLastUpdateDt) {
		mServerLastUpdateDt = serverLastUpdateDt;
	}

	public boolean needUpdateCalendar() {
		return need(mCalendarLastUpdateDt, mServerLastUpdateDt);
	}

	public boolean needUpdatePilot() {
		return need(mPilotLastUpdateDt, mServerLastUpdateDt);
	}

	public boolean needUpdateTeam() {
		return need(mTeamLastUpdateDt, mServerLastUpdateDt);
	}
	public boolean needUpdateResult() {
		return need(mResultLastUpdateDt, mServerLastUpdateDt);
	}

	/**
	 * True when either date is unknown or the local update is strictly older than the server init.
	 * Example: calendar updated at 10:00 and server init at 12:00 gives true, but both at 12:00
	 * gives false, because before() is strict.
	 */
	private boolean need(Date current, Date update) {
		return current == null || update == null || current.before(update);
	}

	@Override
	public String toString() {
		// Null dates print as "null", which makes a never-refreshed data set easy to spot in logs.
		String s = "[%d], pilots %s, teams %s, calendar %s, results %s, server %s";
		return String.format(s, mId, mPilotLastUpdateDt, mTeamLastUpdateDt,
				mCalendarLastUpdateDt, mResultLastUpdateDt, mServerLastUpdateDt);
	}

	@Override
	String createTable() {
		// The id is an autoincrement integer key, and the five timestamps are DATETIME columns
		// that are read back as strings through getDateTime.
		String s = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s DATETIME, %s DATETIME, %s DATETIME, %s DATETIME, %s DATETIME)";
		return String.format(s, TABLE_NAME, KEY_ID, KEY_PILOT_LAST_UPDATE_DTS,
				KEY_TEAM_LAST_UPDATE_DTS, KEY_CALENDAR_LAST_UPDATE_DTS,
				KEY_RESULT_LAST_UPDATE_DTS, KEY_SERVER_LAST_INIT_DTS);
	}

	@Override
	String dropTable() {
		// Uses the IF EXISTS form from DbTable, so dropping a table that was never created does
		// not fail.
		return super.dropTable(TABLE_NAME);
	}
}
