package com.cyvalia.race.util;

/**
 * The int product 7200000 fits before it is widened to long.
 */
public class Config
{
    /* Calendar race time delay: two hours, in milliseconds. */
    public static final long CALENDAR_RACE_DELAY = 2 * 60 * 60 * 1000;
}
