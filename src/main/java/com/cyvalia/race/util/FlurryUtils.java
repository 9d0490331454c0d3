/*
 * Starts and ends a FlurryAgent analytics session for a given context, using the class's API key
 * constant for the start.
 */
package com.cyvalia.race.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryUtils
{
    static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static void start( Context context )
    {
        FlurryAgent.onStartSession( context, FLURRY_API_KEY );
    }

    public static void stop( Context context )
    {
        FlurryAgent.onEndSession( context );
    }
}
