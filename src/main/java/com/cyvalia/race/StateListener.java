/*
 * Callback for the loading state of a data kind: type is CALENDAR or RESULT, and state is
 * STATE_LOADING, STATE_LOADED or STATE_ERROR.
 */
package com.cyvalia.race;

public interface StateListener {
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;
	public static final int STATE_ERROR = 3;
	
	public static final int CALENDAR = 1;
	public static final int RESULT = 2;

	void onStateChanged(int type, int state);
}
