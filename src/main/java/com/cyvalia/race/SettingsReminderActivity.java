/*
 * A reminder settings screen with three switches that mirror three reminder flags kept in Prefs. A
 * click on a row flips its switch and saves the new value at once. When the activity is destroyed,
 * restartNotify replaces the reminder alarm with one for the next race in Db, so the stored
 * reminder text id is refreshed too. The lifecycle methods pair the analytics start and stop calls
 * and the activate and deactivate calls.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.services.ReminderReceiver;
import com.cyvalia.race.util.Alarm;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.Prefs;

public class SettingsReminderActivity extends Activity
{
	CompoundButton mViewReminderType1;
	CompoundButton mViewReminderType2;
	CompoundButton mViewReminderType3;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_reminder);
		((RoyalApplication) getApplication()).getTracker(RoyalApplication.TrackerName.APP_TRACKER);
		// Must come before initView, which calls Prefs.getInstance.
		Prefs.initializeInstance(this);
		findView();
		initView();
	}

	@Override protected void onStop()
	{
		super.onStop();
		FlurryUtils.stop(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override protected void onStart()
	{
		super.onStart();
		FlurryUtils.start(this);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override public void onPause()
	{
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		// Zero for both animations turns off the transition when this screen is paused.
		overridePendingTransition(0, 0);
	}

	@Override protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override protected void onDestroy()
	{
		// Runs before super.onDestroy and uses the flags saved while the screen was open.
		restartNotify();
		super.onDestroy();
	}

	private void findView()
	{
		mViewReminderType1 = (CompoundButton) findViewById(R.id.settings_rss_it_view);
		mViewReminderType2 = (CompoundButton) findViewById(R.id.settings_rss_de_view);
		mViewReminderType3 = (CompoundButton) findViewById(R.id.settings_rss_ru_view);
	}

	private void initView()
	{
		Prefs prefs = Prefs.getInstance();
		mViewReminderType1.setChecked(prefs.isRemindTimeout1On());
		mViewReminderType2.setChecked(prefs.isRemindTimeout2On());
		mViewReminderType3.setChecked(prefs.isRemindTimeout3On());

		findViewById(R.id.switch_rss_de).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The switch is flipped first, and its new checked state is what gets stored, so
				// the view and Prefs stay equal.
				mViewReminderType1.toggle();
				Prefs.getInstance().setRemindTimeout1On(mViewReminderType1.isChecked());
			}
		});

		findViewById(R.id.switch_rss_ru).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mViewReminderType2.toggle();
				Prefs.getInstance().setRemindTimeout2On(mViewReminderType2.isChecked());
			}
		});

		findViewById(R.id.switch_rss_en).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mViewReminderType3.toggle();
				Prefs.getInstance().setRemindTimeout3On(mViewReminderType3.isChecked());
			}
		});
	}

	private void restartNotify()
	{
		Db db = new Db(this);
		DbCalendar dbCalendar = db.getNextCalendar();
		// With no next race in Db, the existing alarm is left unchanged.
		if(dbCalendar != null)
		{
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, ReminderReceiver.class);
			// The same request code and intent match any earlier reminder PendingIntent.
			// FLAG_CANCEL_CURRENT replaces it, and the cancel below drops its pending alarm, so
			// one reminder alarm is set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			Alarm alarmHelper = new Alarm(this, dbCalendar.getRaceStartDt().getTime());

			alarmManager.cancel(pendingIntent);
			// RTC_WAKEUP fires at the wall-clock time that Alarm derives from the race start,
			// waking the device if it sleeps. The matching notification text id is then saved in
			// Prefs.
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmHelper.getNextAlarm(), pendingIntent);
			Prefs.initializeInstance(this);
			Prefs.getInstance().setRemindTextId(alarmHelper.getNotificationTextId());
		}
	}
}
