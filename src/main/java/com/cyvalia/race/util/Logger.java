/*
 * Static logging helpers under one tag; only error(String) writes anything, sending the message to
 * the Android log at error level, while the other methods ignore their arguments.
 */
package com.cyvalia.race.util;

import android.util.Log;

import java.util.Objects;

public class Logger
{
    static private final boolean IS_DEBUG = false;
    static private final String TAG = "RoyalRaceLog";

    static public void debug( String msg )
    {
    }

    static public void debugFormat( String msg, Objects... args )
    {
    }

    static public void error( StackTraceElement[] stack )
    {
    }

    static public void errorFormat( String msg, Objects... args )
    {
    }

    static public void error( String msg )
    {
        Log.e( TAG, msg );
    }
}
