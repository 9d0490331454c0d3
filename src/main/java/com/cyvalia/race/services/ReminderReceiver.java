/*
 * Handles the reminder alarm set by DataService. It shows the reminder text stored for this
 * firing, then computes the next reminder time for the upcoming race and sets the alarm again.
 * Reminders therefore chain from one firing to the next until Alarm returns 0 or no race is left.
 */
package com.cyvalia.race.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvalia.race.MainActivity;
import com.cyvalia.race.R;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.util.Alarm;
import com.cyvalia.race.util.Prefs;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DbCalendar c = new Db(context).getNextCalendar();

        // With no upcoming race the chain ends here: no notification and no new alarm until
        // DataService schedules one.
        if (c == null)
            return;

        Prefs.initializeInstance(context);
        int textId;

        // Если сегодня не день напоминания (textId равен 0), то уведомление не отправляем
        textId = Prefs.getInstance().getRemindTextId();

        if (textId != 0)
        {
            String text = context.getString(Prefs.getInstance().getRemindTextId());
            sendNotification(context, text);
        }

        Alarm alarmHelper = new Alarm(context, c.getRaceStartDt().getTime());
        long newNotifyDt = alarmHelper.getNextAlarm();
        // The next text id is saved even when no further alarm is set.
        Prefs.getInstance().setRemindTextId(alarmHelper.getNotificationTextId());

            if (newNotifyDt == 0)
                return;

            AlarmManager am =( AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Reuses the received intent with request code 0, matching DataService's
            // PendingIntent, so the new alarm replaces the old one rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, newNotifyDt, pi);
    }


    /**
     * Posts under the fixed id 1, so a newer reminder replaces an earlier one; tapping it opens
     * MainActivity and dismisses it.
     */
    protected void sendNotification(Context context, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon_notify, context.getString(R.string.app_name), System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, context.getString(R.string.reminder_title), text, pIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        nm.notify(1, notification);
    }


}
