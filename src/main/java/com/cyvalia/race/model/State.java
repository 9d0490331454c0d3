/*
 * Keeps synchronized static state for the whole app: the loaded DbState row that decides which
 * data sets need reloading, and two integer states for calendar and results that are pushed to
 * subscribed listeners. Callers set the DbState once it is read, then query the needUpdate
 * methods. setState stores a value and notifies listeners on the calling thread while the class
 * lock is held.
 */
package com.cyvalia.race.model;

import com.cyvalia.race.StateListener;
import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class State {

	private static DbState mDbState;
	private static int mCalendarState;
	private static int mResultState;
	private static List<StateListener> mStateListeners = new ArrayList<StateListener>();

	public static synchronized void setDbState(DbState dbState) {
		mDbState = dbState;
	}

	public static synchronized boolean needUpdatePilots() {
		// Without a loaded DbState, every data set counts as needing an update.
		return mDbState == null ? true : mDbState.needUpdatePilot();
	}

	public static synchronized boolean needUpdateTeams() {
		return mDbState == null ? true : mDbState.needUpdateTeam();
	}

	public static synchronized boolean needUpdateCalendar() {
		return mDbState == null ? true : mDbState.needUpdateCalendar();
	}

	public static synchronized boolean needUpdateResult() {
		return mDbState == null ? true : mDbState.needUpdateResult();
	}

	// key 1 is the calendar state, key 2 the result state
	public static synchronized void setState(int key, int state) {
		Logger.debug("set " + key + " " + state);
		// A key other than CALENDAR or RESULT stores nothing but is still passed on to the
		// listeners.
		switch (key) {
		case StateListener.CALENDAR:
			mCalendarState = state;
			break;
		case StateListener.RESULT:
			mResultState = state;
			break;
		}

		onStateChanged(key, state);
	}

	public static synchronized int getState(int key) {
		switch (key) {
		case StateListener.CALENDAR:
			return mCalendarState;
		case StateListener.RESULT:
			return mResultState;
		// Unknown keys read as 0, which is also the value of both states before any setState.
		default:
			return 0;
		}
	}

	public static synchronized void subscribe(StateListener l) {
		mStateListeners.add(l);
	}

	public static synchronized void removeSubscribe(StateListener l) {
		mStateListeners.remove(l);
	}

	/**
	 * Listeners are called in subscription order. One added twice is called twice, and
	 * removeSubscribe drops only one occurrence.
	 */
	private static synchronized void onStateChanged(int key, int state) {
		for (StateListener l : mStateListeners) {
			l.onStateChanged(key, state);
		}
	}
}
