/*
 * Chooses the next race reminder for a race start in epoch milliseconds: the constructor tries
 * one-week, three-day and one-day offsets in order, keeping the first whose preference is on and
 * still ahead of now; the resulting type selects a notification string.
 */
package com.cyvalia.race.util;

import android.content.Context;

import com.cyvalia.race.R;

public class Alarm {

    public static final int ALARM_TYPE_0 = 0;
    public static final int ALARM_TYPE_1 = 1;
    public static final int ALARM_TYPE_2 = 2;
    public static final int ALARM_TYPE_3 = 3;

    private long mRemindTime = 0;
    private int mAlarmType;

    public Alarm( Context context, long raceTime ) {
        final long oneWeek = 604800000;
        final long threeDays = 259200000;
        final long oneDay = 86400000;

        long today = new java.util.Date().getTime();
        // Type 0 with a remind time of 0 means no reminder fits, for example a race under a day
        // away or all toggles off.
        mAlarmType = ALARM_TYPE_0;

        Prefs.initializeInstance(context);
        Prefs config = Prefs.getInstance();

        // Example: a race 5 days ahead with all toggles on fails this check, takes the three-day
        // branch and gets a reminder 2 days from now.
        if ( config.isRemindTimeout1On() && raceTime - today > oneWeek ) {
            mRemindTime = raceTime - oneWeek;
            mAlarmType = ALARM_TYPE_1;
        } else if ( config.isRemindTimeout2On() && raceTime - today > threeDays ) {
            mRemindTime = raceTime - threeDays;
            mAlarmType = ALARM_TYPE_2;
        } else if ( config.isRemindTimeout3On() && raceTime - today > oneDay ) {
            mRemindTime = raceTime - oneDay;
            mAlarmType = ALARM_TYPE_3;
        }
    }

    public long getNextAlarm() {
        return mRemindTime;
    }

    public int getAlarmType() {
        return mAlarmType;
    }

    public int getNotificationTextId() {
        int textId = 0;
        switch ( getAlarmType() ) {
            case ALARM_TYPE_1:
                textId = R.string.reminder_text_1;
                break;
            case ALARM_TYPE_2:
                textId = R.string.reminder_text_2;
                break;
            case ALARM_TYPE_3:
                textId = R.string.reminder_text_3;
                break;
        }
        return textId;
    }

}
