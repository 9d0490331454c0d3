/*
 * Base for table models: subclasses override createTable and dropTable to return their SQL, and
 * use the static readers to pull typed values from a cursor by column name. Date columns are
 * parsed from strings and decimals from their text.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

abstract class DbTable {
	/**
	 * Both defaults return null, so a subclass that does not override them supplies no SQL.
	 */
	String createTable() {
		return null;
	}

	String dropTable() {
		return null;
	}

	protected String dropTable(String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}

	protected static String getString(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? null : c.getString(i);
	}

	protected static int getInt(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? 0 : c.getInt(i);
	}

	protected static boolean getBoolean(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? false : c.getInt(i) != 0;
	}
	protected static Date getDate(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? null : com.cyvalia.race.util.Date.fromIsoDate(c.getString(i));
	}
	protected static Date getDateTime(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? null : com.cyvalia.race.util.Date.fromIsoDateTime(c.getString(i));
	}
	protected static BigDecimal getBigDecimal(Cursor c, String key) {
		int i = getIndex(c, key);
		return i == -1 ? null : new BigDecimal(c.getString(i));
	}

	/**
	 * Returns -1 for a null cursor or key, and Cursor.getColumnIndex also returns -1 for an
	 * unknown column. Each reader then falls back to 0, false or null instead of touching the
	 * cursor.
	 */
	private static int getIndex(Cursor c, String key) {

		return c == null || key == null ? -1 : c.getColumnIndex(key);
	}

}
