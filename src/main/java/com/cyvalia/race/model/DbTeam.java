/*
 * Models one team row: the ids of its two pilots, the car name, country, headquarters, engine
 * fields, and flag and logo references kept both as an HTTP address and a local file name.
 * fromCursor copies a cursor row into a new instance through DbTable's readers. The linked DbPilot
 * objects stay null until a caller sets them. createTable and dropTable supply the SQL for the
 * teams table named by the KEY constants, and toString prints the stored columns for logs.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

public class DbTeam extends DbTable {

	static final String KEY_ID = "id";
	static final String KEY_PILOT_1 = "id_d1";
	static final String KEY_PILOT_2 = "id_d2";
	static final String KEY_BOLID_NAME = "bolid_name";
	static final String KEY_COUNTRY = "country";
	static final String KEY_FLAG_HTTP = "flag_http";
	static final String KEY_FLAG_FILE = "flag_file";
	static final String KEY_HEADQUARTERS = "headquarters";
	static final String KEY_LOGO_HTTP = "logo_http";
	static final String KEY_LOGO_FILE = "logo_file";
	static final String KEY_NAME = "name";
	static final String KEY_ENGINE = "engine";
	static final String KEY_MOTOR = "motor";

	/**
	 * These two keys are in neither COLUMNS nor the created table, so fromCursor gets values for
	 * them only when the cursor itself carries columns with these names.
	 */
	static final String KEY_TOTAL_POINTS = "total_points";
	static final String KEY_POSITION = "position";

	static final String TABLE_NAME = "teams";

	/**
	 * Same order as the columns in createTable. Total points and position are left out.
	 */
	static final String[] COLUMNS = { KEY_ID, KEY_PILOT_1, KEY_PILOT_2,
			KEY_BOLID_NAME, KEY_COUNTRY, KEY_FLAG_HTTP, KEY_FLAG_FILE,
			KEY_HEADQUARTERS, KEY_LOGO_HTTP, KEY_LOGO_FILE, KEY_NAME,
			KEY_ENGINE, KEY_MOTOR };

	private int mId;
	private int mIdPilot1;
	private int mIdPilot2;
	private String mBolidName;
	private String mCountry;
	private String mFlagHttp;
	private String mHeadquarters;
	private String mLogoHttp;
	private String mName;
	private String mEngine;
	private String mMotor;

	/**
	 * Not filled by fromCursor. A caller sets them with setPilot1 and setPilot2, matching them by
	 * the ids held in mIdPilot1 and mIdPilot2.
	 */
	private DbPilot mPilot1;
	private DbPilot mPilot2;
	private String mFlagFile;
	private String mLogoFile;

	private int mTotalPoints;
	private int mPosition;

	/**
	 * Every column missing from the cursor yields 0 or null, so a query over only part of the
	 * columns still builds a team. In that case any unread pilot id comes back as 0.
	 */
	static DbTeam fromCursor(Cursor cursor) {

		DbTeam t = new DbTeam();
		t.mId = DbTeam.getInt(cursor, KEY_ID);
		t.mIdPilot1 = DbTeam.getInt(cursor, KEY_PILOT_1);
		t.mIdPilot2 = DbTeam.getInt(cursor, KEY_PILOT_2);
		t.mBolidName = DbTeam.getString(cursor, KEY_BOLID_NAME);
		t.mCountry = DbTeam.getString(cursor, KEY_COUNTRY);
		t.mFlagHttp = DbTeam.getString(cursor, KEY_FLAG_HTTP);
		t.mFlagFile = DbTeam.getString(cursor, KEY_FLAG_FILE);
		t.mHeadquarters = DbTeam.getString(cursor, KEY_HEADQUARTERS);
		t.mLogoHttp = DbTeam.getString(cursor, KEY_LOGO_HTTP);
		t.mLogoFile = DbTeam.getString(cursor, KEY_LOGO_FILE);
		t.mName = DbTeam.getString(cursor, KEY_NAME);
		t.mEngine = DbTeam.getString(cursor, KEY_ENGINE);
		t.mMotor = DbTeam.getString(cursor, KEY_MOTOR);
		// Without total_points or position columns in the cursor, both values are 0.
		t.mTotalPoints = DbTeam.getInt(cursor, KEY_TOTAL_POINTS);
		t.mPosition = DbTeam.getInt(cursor, KEY_POSITION);
		return t;
	}

	public int getId() {
		return mId;
	}

	public int getPilot1Id() {
		return mIdPilot1;
	}

	public int getPilot2Id() {
		return mIdPilot2;
	}

	public String getBolidName() {
		return mBolidName;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getFlagHttp() {
		return mFlagHttp;
	}

	public String getFlagFile() {
		return mFlagFile;
	}

	public String getHeadquarters() {
		return mHeadquarters;
	}

	public String getLogoHttp() {
		return mLogoHttp;
	}

	public String getLogoFile() {
		return mLogoFile;
	}

	public String getName() {
		return mName;
	}

	public String getEngine() {
		return mEngine;
	}

	public String getMotor() {
		return mMotor;
	}

	public DbPilot getPilot1() {
		return mPilot1;
	}

	public DbPilot getPilot2() {
		return mPilot2;
	}

	public int getTotalPoints() {
		return mTotalPoints;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setId(int id) {
		mId = id;
	}

	/**
	 * Sets the first pilot's id only. The DbPilot object in mPilot1 is not changed, so the two can
	 * disagree until setPilot1 is also called.
	 */
	public void setIdPilot1(int id_d1) {
		mIdPilot1 = id_d1;
	}

	public void setIdPilot2(int idPilot2) {
		mIdPilot2 = idPilot2;
	}

	public void setBolidName(String bolidName) {
		mBolidName = bolidName;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setFlagHttp(String flagHttp) {
		mFlagHttp = flagHttp;
	}

	public void setHeadquarters(String headquarters) {
		mHeadquarters = headquarters;
	}

	public void setLogoHttp(String logoHttp) {
		mLogoHttp = logoHttp;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setEngine(String engine) {
		mEngine = engine;
	}

	public void setMotor(String motor) {
		mMotor = motor;
	}

	public void setPilot1(DbPilot pilot) {
		mPilot1 = pilot;
	}

	public void setPilot2(DbPilot pilot) {
		mPilot2 = pilot;
	}

	public void setFlagFile(String flagFile) {
		mFlagFile = flagFile;
	}

	public void setLogoFile(String logoFile) {
		mLogoFile = logoFile;
	}

	public void setTotalPoints(int totalPoints) {
		mTotalPoints = totalPoints;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	@Override
	String createTable() {
		// The id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so an id given on insert is
		// stored as is. The two pilot ids are INTEGER and the remaining ten columns are TEXT.
		String s = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)";
		return String.format(s, TABLE_NAME, KEY_ID, KEY_PILOT_1, KEY_PILOT_2,
				KEY_BOLID_NAME, KEY_COUNTRY, KEY_FLAG_HTTP, KEY_FLAG_FILE,
				KEY_HEADQUARTERS, KEY_LOGO_HTTP, KEY_LOGO_FILE, KEY_NAME,
				KEY_ENGINE, KEY_MOTOR);
	}

	@Override
	String dropTable() {
		return super.dropTable(TABLE_NAME);
	}

	@Override
	public String toString() {

		// Prints the id, the pilot ids, then the string fields in column order. Pilot objects,
		// points and position are left out.
		String s = "[%d] , %d , %d, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)";
		return String.format(s, mId, mIdPilot1, mIdPilot2, mBolidName,
				mCountry, mFlagHttp, mFlagFile, mHeadquarters, mLogoHttp,
				mLogoFile, mName, mEngine, mMotor);
	}

}
